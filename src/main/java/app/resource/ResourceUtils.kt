/*
 * Turns theme-store item ids into decoded effect objects, downloading an item's zip when no valid
 * local copy exists. getResourceById looks up the ThemeItem and gets a SharedFlow of DownloadState
 * from fetchResource. When the flow completes, it hands the file to decodeUri, which parses the
 * type-specific XML and bitmaps out of the zip. fetchResource first asks hasResource, which checks
 * the in-memory localResources map against the current url and the file on disk; otherwise it
 * reuses or starts a shared download kept in downloads. Template and D3D items then fetch their
 * related child resources and report progress in two halves. localResources is filled
 * asynchronously at start-up, so calls made before that load finishes treat every id as not yet
 * downloaded.
 */
package app.resource

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toFile
import app.crash.Logger
import app.effects.xml.TemplateXmlAnalyzer
import app.effects.xml.DynamicThemeXmlAnalyzer
import app.effects.xml.NormalFilterXmlAnalyzer
import app.effects.xml.StickerXmlAnalyzer
import app.download.downloadFlowBlock
import app.download.DownloadState
import app.image.getBitmapFromZip
import app.image.getXmlStreamFromZip
import app.local.db.LocalResource
import app.local.db.LocalResourceDao
import app.resource.effect.Element2
import app.resource.effect.ElementContainer
import app.resource.effect.model.D3DResource
import app.resource.effect.model.DynamicResource
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.StickerResource
import app.themestore.ThemeItem
import app.themestore.ItemType
import app.themestore.ThemeStoreHelper
import com.dordedex.snapcam.utils.resource.db.LocalResourceDatabase
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Acts as its own coroutine scope. The launches in init, fetchResource and hasResource, and the
 * async calls in decodeUri, have no nearer scope receiver, so they run here rather than as
 * children of a calling coroutine.
 */
object ResourceUtils : CoroutineScope {

    /**
     * The Main dispatcher means collectors started from this scope, and so the listener callbacks
     * made from getResourceById, run on the main thread. SupervisorJob keeps one failed child from
     * cancelling the scope or its other children.
     */
    override val coroutineContext = Dispatchers.Main + SupervisorJob()

    /**
     * Holds the current download url per resource id, read lazily from ThemeStoreHelper.
     * hasResource compares it with the url a local copy came from, and getResourceUrl falls back
     * to an empty string for ids missing here.
     */
    private val resourceUrls: ConcurrentHashMap<Int, String> by lazy {
        ThemeStoreHelper.iconUrlById
    }

    /**
     * In-memory mirror of the downloaded-resource table, keyed by resource id. init fills it, and
     * hasResource prunes it when a record is stale or its file is gone.
     */
    val localResources: ConcurrentHashMap<Int, LocalResource> = ConcurrentHashMap()
    /**
     * Opened lazily, so the database is touched only when the store is first used.
     */
    val localResourceStore: LocalResourceDao by lazy {
        LocalResourceDatabase.instance.resourceDao
    }

    /**
     * Shared download flows keyed by resource id. A second request for an id that is already
     * downloading gets the same flow instead of starting another download.
     */
    @Volatile
    var downloads: ConcurrentHashMap<Int, SharedFlow<DownloadState>> = ConcurrentHashMap()

    /**
     * Loads every stored LocalResource on the IO dispatcher without blocking first access to the
     * object. Each record's id is converted with toInt to match the Int keys used everywhere else.
     */
    init {
        launch(Dispatchers.IO) {
            val all = localResourceStore.getAll().orEmpty()
            all.forEach { resource ->
                localResources[resource.resourceId.toInt()] = resource
            }
            Logger.logChunked(
                "ResourceUtils",
                "本地已下载资源获取完毕，本地共保存${all.size}个资源"
            )
        }
    }

    /**
     * Callbacks used by getResourceById: onProgress receives whole percentages from 0 to 100 as
     * computed there, onSuccess the decoded resource object, and onError a message that may be
     * null.
     */
    interface ResourceListener {
        fun onSuccess(result: Any)
        fun onError(error: String?)
        fun onProgress(progress: Int)
    }

    // 需要有进度显示
    private fun fetchResource(coroutineScope: CoroutineScope, resourceId: Int): SharedFlow<DownloadState> {
        // Picks a source in this order: a valid local copy, an already running shared download for
        // the id, or a new download. The local check comes first because hasResource also drops
        // stale records, which then falls through to a fresh download.
        when {
            hasResource(resourceId) -> {
                // shareIn keeps its default replay of 0, so the local states are only read once
                // the caller subscribes.
                return flow { LocalResourceLoader(resourceId).emitTo(this) }
                    .flowOn(Dispatchers.IO)
                    .shareIn(this, SharingStarted.Lazily)
            }

            downloads.containsKey(resourceId) -> {
                return downloads[resourceId]!!
            }
        }
        val url = getResourceUrl(resourceId)
        // The file name is the last path segment of the url. An empty url gives an empty name, and
        // the download still goes ahead after the log below.
        val resourceName = url.split("/").last()
        if (url.isEmpty()) {
            Logger.logChunked(
                "ResourceUtils",
                "$resourceId: download link was empty, please try again to get valid link"
            )
        }

        val downUrl = getResourceUrl(resourceId)
        // Started Eagerly in this object's scope, so the download runs even if no one collects it.
        // With replay 0, a collector sees only the states emitted after it subscribes.
        val download = flow {
            downloadFlowBlock(downUrl, ResourceInfo(resourceId, resourceName))
        }.flowOn(Dispatchers.IO).shareIn(this, SharingStarted.Eagerly)
        // Recorded before returning, so concurrent callers for the same id are served by the
        // downloads branch above.
        downloads[resourceId] = download

        // Subscribes at once, before any state can arrive, so the download is recorded.
        launch(start = CoroutineStart.UNDISPATCHED) {
            fetchResourceUri(download, resourceId, downUrl)
        }

        return download
    }

    /**
     * 根据资源类型解析zip包并获取数据对象
     */
    private suspend fun decodeUri(item: ThemeItem, uri: Uri): Any {

        // Every zip-based branch turns the uri string into a File through java.net.URI, which
        // needs an absolute file uri. A missing XML entry makes the !! throw, and getResourceById
        // reports that through onError.
        return when (item.itemType) {


            ItemType.DYNAMIC_TEMPLATE -> {
                val zipFile = File(java.net.URI(uri.toString()))
                val xml =
                    getXmlStreamFromZip(zipFile, "template.xml")
                val dynamicTemplate =
                    DynamicThemeXmlAnalyzer().parseDynamicData(
                        xml!!
                    )


                // Layer bitmaps are read concurrently and written straight onto each layer. A
                // layer without a file name asks the zip for an empty name.
                dynamicTemplate.layerInfoList.map { layerItem ->
                    async {
                        layerItem.bitmap = getBitmapFromZip(
                            zipFile,
                            layerItem.bitmapFileName ?: ""
                        )
                    }
                }.awaitAll()

                DynamicResource(
                    item.id.toString(),
                    dynamicTemplate
                )
            }

            ItemType.D3D -> {
                val zipFile = File(java.net.URI(uri.toString()))
                val xml = getXmlStreamFromZip(zipFile, "template.xml")
                // Only the parsed template is wrapped here; no bitmaps are loaded for D3D data in
                // this branch.
                val d3dData = TemplateXmlAnalyzer().parseXmlStream(xml!!)
                D3DResource(item.id.toString(), d3dData)
            }

            ItemType.STEREOSCOPIC_STICKER -> {
                // 获取指定资源对应的动态贴纸数据
                val zipFile = File(java.net.URI(uri.toString()))
                val xml = getXmlStreamFromZip(zipFile, "sticker.xml")
                val stickerData =
                    StickerXmlAnalyzer().parseLayers(xml!!)
                stickerData.forEach { sticker ->

                    val tmpBitmap = ConcurrentHashMap<String, Bitmap>()
                    // Loads finish in any order, so results go into a map keyed by file name and
                    // are then copied in bitmapFileNames order. A bitmap that cannot be read is
                    // skipped, so names a, b, c with b unreadable give bitmaps a and c.
                    sticker.bitmapFileNames.map { bitmapName ->
                        async {
                            val bitmap = getBitmapFromZip(zipFile, bitmapName)
                            bitmap?.let {
                                tmpBitmap[bitmapName] = it
                            }
                        }

                    }.awaitAll()
                    // 将tmpBitmap转为List
                    sticker.bitmaps.addAll(sticker.bitmapFileNames.mapNotNull { tmpBitmap[it] }) // 加载贴图
                }

                // A sticker whose bitmaps all failed to load is still included, with an empty
                // bitmap list.
                StickerResource(item.id.toString(), stickerData)
            }

            ItemType.NORMAL_FILTER -> {
                val zipFile = File(java.net.URI(uri.toString()))
                val xml = getXmlStreamFromZip(zipFile, "filter.xml")
                val filterData =
                    NormalFilterXmlAnalyzer()
                        .parse(xml!!)
                // 如果存在 effects，加载其贴图
                filterData.effects?.apply {
                    // 加载贴图
                    val tmpBitmap = ConcurrentHashMap<String, Bitmap?>()
                    // Follows the same pattern as the sticker layers. ConcurrentHashMap rejects
                    // null values, which is why only non-null bitmaps are stored despite the
                    // nullable type.
                    this.bitmapFileNames.map { bitmapName ->
                        async {
                            val bitmap = getBitmapFromZip(zipFile, bitmapName)
                            bitmap?.let {
                                tmpBitmap[bitmapName] =
                                    it
                            }
                        }

                    }.awaitAll()
                    // 将tmpBitmap转为List
                    this.bitmaps.addAll(this.bitmapFileNames.mapNotNull { tmpBitmap[it] })
                }

                // 如果存在 lightEffectsInfo，加载其贴图
                filterData.lightEffectsInfo?.apply {
                    // 加载贴图
                    val tmpBitmap = ConcurrentHashMap<String, Bitmap?>()
                    this.bitmapFileNames.map { bitmapName ->
                        async {
                            val bitmap = getBitmapFromZip(zipFile, bitmapName)
                            bitmap?.let {
                                tmpBitmap[bitmapName] =
                                    it
                            }
                        }

                    }.awaitAll()
                    // 将tmpBitmap转为List
                    this.bitmaps.addAll(this.bitmapFileNames.mapNotNull { tmpBitmap[it] })

                }
                // Loads the filter's own main image; a null file name is passed as an empty name.
                filterData.bitmap = getBitmapFromZip(
                    zipFile,
                    filterData.bitmapFileName ?: ""
                )
                FilterNormalResource(item.id.toString(), filterData)
            }

            // OBTEREN and STICKER_NONE build their resource from the id alone and never read the
            // uri.
            ItemType.ART_FILTER -> {
                FilterArtResource(item.id.toString())
            }

            ItemType.STICKER_NONE -> {
                // 无贴纸
                FilterArtResource(item.id.toString(), isNone = true)
            }

            else -> {
                // Any other item type makes the caller's onError fire with this message.
                throw Exception("none implement analyse")
            }
        }


    }

    /**
     * 获取资源链接
     */
    fun getResourceUrl(resourceId: Int): String {
        // Returns an empty string, never null, for an unknown id.
        return resourceUrls[resourceId] ?: ""
    }

    /**
     * 下载资源文件
     * @param resourceId 资源Id
     */
    fun getResourceById(
        resourceId: Int,
        listener: ResourceListener? = null,
    ) {

        // An unknown id is reported synchronously, before any coroutine starts.
        val item = ThemeStoreHelper.itemById[resourceId] ?: run {
            listener?.onError("resource item was not exist")
            return
        }

        // Runs on the main dispatcher; every listener callback below is made from this coroutine
        // or its children.
        launch {
            async {
                val itemId = item.id
                // Only dynamic templates and D3D items carry related child resources; every other
                // type is decoded and delivered as a single result.
                if (item.itemType != ItemType.DYNAMIC_TEMPLATE && item.itemType != ItemType.D3D) {
                    // 单一资源：下载完成后直接解析
                    fetchResource(this, itemId)
                        .filter { it !is DownloadState.Idle }
                        .collect { state ->
                            when (state) {
                                is DownloadState.Progress -> {
                                    // percent is used as a 0 to 1 fraction, so 0.42 is reported as
                                    // 42.
                                    listener?.onProgress((state.percent * 100).toInt())
                                }

                                is DownloadState.Failed -> {
                                    listener?.onError(state.error.message)
                                }

                                is DownloadState.Completed -> {
                                    try {
                                        // With no listener, the decode is skipped entirely, since
                                        // nobody would receive the result.
                                        val resultListener = listener ?: return@collect
                                        val result = decodeUri(item, state.uri)
                                        resultListener.onSuccess(result)
                                    } catch (e: Exception) {
                                        Logger.errorChunked(
                                            "ResourceUtils",
                                            "解析uri文件异常, ${e.message}"
                                        )
                                        listener?.onError(e.message)
                                    }
                                }

                                else -> {}
                            }
                        }
                } else {
                    // 组合资源：主资源占前一半进度，关联的子资源占后一半
                    fetchResource(this, itemId)
                        .filter { it !is DownloadState.Idle }
                        .collect { state ->
                            when (state) {
                                is DownloadState.Progress -> {
                                    // The main download fills only the first half of the range, so
                                    // percent 0.42 reports 21.
                                    listener?.onProgress((state.percent * 50).toInt())
                                }

                                is DownloadState.Failed -> {
                                    listener?.onError(state.error.message)
                                }

                                is DownloadState.Completed -> {
                                    // decodeUri and the container cast both throw on failure, so
                                    // the two try blocks below end this state with onError and no
                                    // onSuccess.
                                    listener?.onProgress(50)
                                    val elements = ArrayList<Any>()
                                    val result = try {
                                        decodeUri(item, state.uri)
                                    } catch (e: Exception) {
                                        listener?.onError(e.message)
                                        return@collect
                                    }
                                    try {
                                        // A result that is not an ElementContainer fails this cast
                                        // and is reported through onError.
                                        elements.addAll((result as ElementContainer).getElements())
                                    } catch (e: Exception) {
                                        listener?.onError(e.message)
                                        return@collect
                                    }

                                    // Elements with resourceId 0 are skipped. FilterArtResource
                                    // elements are not downloaded; they are kept in obterenElements
                                    // and added back at the end.
                                    val needDownloadElements = elements.filterIsInstance<Element2>()
                                        .filter { it.index != 0 }
                                        .filter { it !is FilterArtResource }
                                    // Elements that are not Element2 are dropped from both lists,
                                    // and so from the final result.
                                    val obterenElements = elements.filterIsInstance<Element2>()
                                        .filter { it.index != 0 }
                                        .filterIsInstance<FilterArtResource>()
                                    Logger.logChunked(
                                        "ResourceUtils",
                                        "资源${itemId}，有${elements.size}个关联资源，其中${needDownloadElements.size}是需要进行下载资源"
                                    )

                                    // With no related elements to download, the decoded main result
                                    // completes at 100.
                                    if (needDownloadElements.isEmpty()) {
                                        try {
                                            listener?.onProgress(100)
                                            // As below, only the art elements are handed on with it.
                                            (result as ElementContainer).clear()
                                            obterenElements.forEach { (result as ElementContainer).addElement(it) }
                                            listener?.onSuccess(result)
                                        } catch (e: Exception) {
                                            Logger.errorChunked(
                                                "ResourceUtils",
                                                "解析uri文件异常, ${e.message}"
                                            )
                                            listener?.onError(e.message)
                                        }
                                    } else {
                                        // Each child adds up to 1 to processMap, so the sum
                                        // reaches totalProcess only when every child has
                                        // completed.
                                        val totalProcess = needDownloadElements.size.toFloat()
                                        val processMap = ConcurrentHashMap<Int, Float>()
                                        val resourceMap = ConcurrentHashMap<Int, Uri>()
                                        val errorMap = ConcurrentHashMap<Int, Boolean>()
                                        // 保证全部子资源完成后只回调一次
                                        var successFlag = true
                                        needDownloadElements.forEach { element ->
                                            val elementResourceId = element.index
                                            Logger.logChunked(
                                                "ResourceUtils",
                                                "开始获取资源${itemId} 下的 子资源$elementResourceId"
                                            )
                                            try {
                                                async {
                                                    fetchResource(this, elementResourceId)
                                                        .filter { it !is DownloadState.Idle }
                                                        .collect { childState ->
                                                            when (childState) {
                                                                is DownloadState.Progress -> {
                                                                    // Overall progress maps the children's mean fraction
                                                                    // onto 50 to 100. With four children at 1, 0.5, 0
                                                                    // and 0, the sum of 1.5 gives 1.5 / 4 * 50 + 50 =
                                                                    // 68.75, reported as 68.
                                                                    processMap[elementResourceId] = childState.percent
                                                                    listener?.onProgress(
                                                                        (processMap.values.sum() / totalProcess * 50 + 50).toInt()
                                                                    )
                                                                }

                                                                is DownloadState.Failed -> {
                                                                    // Resetting the child to 0 keeps the sum below
                                                                    // totalProcess from then on, so the completion
                                                                    // branch never delivers onSuccess after a download
                                                                    // failure.
                                                                    processMap[elementResourceId] = 0f
                                                                    // 只上报第一个错误
                                                                    if (errorMap.isEmpty()) {
                                                                        listener?.onError(childState.error.message)
                                                                    }
                                                                    errorMap[elementResourceId] = true
                                                                    // cancel resolves to this child's own async scope
                                                                    // and ends its collection; sibling downloads keep
                                                                    // running.
                                                                    cancel()
                                                                }

                                                                is DownloadState.Completed -> {
                                                                    processMap[elementResourceId] = 1f
                                                                    resourceMap[elementResourceId] = childState.uri
                                                                    // Each completing child checks the sum. With three
                                                                    // children, the first two see 1 and 2, and only the
                                                                    // third, seeing 3, goes on to assemble the result.
                                                                    if (processMap.values.sum() != totalProcess) {
                                                                        return@collect
                                                                    }
                                                                    // successFlag is read and set with no suspension in
                                                                    // between, and all collectors share the main
                                                                    // dispatcher, so only the first collector to get
                                                                    // here assembles the result.
                                                                    if (!successFlag) {
                                                                        return@collect
                                                                    }
                                                                    successFlag = false
                                                                    Logger.logChunked(
                                                                        "ResourceUtils",
                                                                        "资源${itemId} 下所有子资源本地保存成功"
                                                                    )
                                                                    listener?.onProgress(100)
                                                                    (result as ElementContainer).clear()
                                                                    // Children are decoded in needDownloadElements
                                                                    // order, not completion order, and only those with a
                                                                    // recorded uri are added to the container.
                                                                    needDownloadElements.forEach { child ->
                                                                        val childUri = resourceMap[child.index]
                                                                        if (childUri != null) {
                                                                            try {
                                                                                coroutineScope {
                                                                                    UriElementDecoder(child, childUri).decode()
                                                                                }
                                                                                (result as ElementContainer).addElement(child)
                                                                            } catch (e: Exception) {
                                                                                // A failed child load marks errorMap, which
                                                                                // suppresses onSuccess; only the first failure
                                                                                // is sent to onError.
                                                                                if (errorMap.isEmpty()) {
                                                                                    listener?.onError(e.message)
                                                                                }
                                                                                errorMap[child.index] = true
                                                                            }
                                                                        }
                                                                    }
                                                                    // Art elements, which needed no download, are
                                                                    // appended after the downloaded children.
                                                                    obterenElements.forEach { artElement ->
                                                                        (result as ElementContainer).addElement(artElement)
                                                                    }
                                                                    // errorMap also holds entries from failed child
                                                                    // decodes above, so any such failure suppresses
                                                                    // onSuccess.
                                                                    if (errorMap.isEmpty()) {
                                                                        listener?.onSuccess(result)
                                                                    }
                                                                }

                                                                else -> {}
                                                            }
                                                        }
                                                }.start()
                                            } catch (e: Exception) {
                                                // Reached only if creating the child coroutine
                                                // itself throws. It cancels the scope that collects
                                                // the main item, which also stops its other
                                                // children.
                                                cancel()
                                            }
                                        }
                                    }
                                }

                                else -> {}
                            }
                        }
                }
            }.start()
        }
    }

    /**
     * 检查资源文件是否存在
     * 在本地获取
     * @param resourceId 特效资源Id
     * @return true表示资源存在，可以直接获取，false表示不存在，需要下载后获取
     */
    fun hasResource(resourceId: Int): Boolean {
        // Has side effects: a stale or missing copy is removed from memory at once and from the
        // database asynchronously. The next call therefore sees no record, and fetchResource
        // starts a fresh download.
        return if (localResources.containsKey(resourceId)) {
            // A record counts as stale when its stored downloadPath differs from the current url.
            // This includes an id that now has no url in resourceUrls, whose url is compared as
            // null.
            if (localResources[resourceId]?.downloadPath != resourceUrls[resourceId]) {
                Logger.logChunked(
                    "ResourceUtils",
                    "$resourceId: 资源不一致，需重新下载"
                )
                // 清除本地记录
                launch {
                    removeResource(resourceId)
                }
                localResources.remove(resourceId)
                false
            }else {
                //  同时在本地确认文件是否存在
                try {
                    // toFile accepts only file-scheme uris; any other scheme throws and is handled
                    // the same as a missing file.
                    val file = Uri.parse(localResources[resourceId]?.storagePath).toFile()
                    if(!file.exists()){
                        throw Exception("resource disappear!!!")
                    }
                }catch (e: Exception){
                    Logger.logChunked(
                        "ResourceUtils",
                        "$resourceId: 资源丢失，需重新下载"
                    )
                    // 清除本地记录
                    launch {
                        removeResource(resourceId)
                    }
                    localResources.remove(resourceId)
                    return false
                }
                true
            }

        } else {
            false // 资源不存在，需要下载
        }
    }

    /**
     * Deletes only the database row; this method leaves the file itself in place.
     */
    private suspend fun removeResource(resourceId: Int) {
        localResourceStore.deleteByResourceId(resourceId)
    }

}
