/*
 * Fetches theme store data in a coroutine and turns the response modules into ThemeGroup,
 * ThemeCategory and ThemeItem objects. requireThemeStoreData sends the Base64-encoded request head
 * to the theme store API. When the reply reports SUCCESS with data, it passes the data to
 * formatThemeStoreData and reports that Boolean through the success or failed callback.
 * convertResponse maps one top-level module, plus a map from moduleId to child responses, into a
 * group. As a side effect it records each item's background image and item object by moduleId in
 * the shared concurrent maps.
 */
package app.themestore

import app.crash.Logger
import app.livedata.TracedLiveData
import app.subscribe.HomeResourceManager
import android.util.Base64
import app.subscribe3.SubscribeUploader
import theme.request.ReqThemeModule
import theme.response.BaseResp
import theme.response.ErrorResult
import theme.response.RespThemeStore
import app.crash.AppUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

object ThemeStoreHelper :CoroutineScope{
    /**
     * Each read builds a fresh Job, so every launch gets its own parent and no single job exists
     * that cancels all of this scope's coroutines together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    val mGson = Gson()
    val categoryCache= ConcurrentHashMap<ItemType, ThemeGroup>()
    var iconUrlById=ConcurrentHashMap<Int,String>()
    var itemById=ConcurrentHashMap<Int, ThemeItem>()

    val cacheHolder:TracedLiveData<ConcurrentHashMap<ItemType, ThemeGroup>> =
         TracedLiveData<ConcurrentHashMap<ItemType, ThemeGroup>>()

    /**
     * Runs on Dispatchers.Default, so both callbacks are invoked on a background thread, not the
     * main thread.
     */
    fun requireThemeStoreData(success:()->Unit,failed:(message:String)->Unit)=launch{

        Logger.logChunked("ThemeStore", "Require Theme Store Resource")
        // Any exception from building or sending the request becomes an errorCode "ERROR"
        // response, so it ends in the same failed branch as a server-side error.
        val baseResp: BaseResp<JsonObject> = withContext(Dispatchers.Default) {
            try {
                val reqThemeModule = ReqThemeModule(SubscribeUploader.buildRequestInfo())
                // the request head is sent as a Base64 string
                val base64Str = Base64.encodeToString(AppUtils.toBytes(Gson().toJson(reqThemeModule.pHead)), Base64.NO_WRAP)
                return@withContext HomeResourceManager.api.requestThemeStore(base64Str, reqThemeModule.pageId)
            } catch (e: Exception) {
                Logger.logChunkedError("ThemeStore", "Require Theme Store Resource ERROR, ${e.message}")
                return@withContext BaseResp(
                    errorResult = ErrorResult(
                        errorCode = "ERROR",
                        errorMsg = e.message
                    )
                )
            }
        }
        // Only errorCode exactly "SUCCESS" with non-null data counts as success; a missing
        // errorResult fails with the message "ERROR:null".
        if(baseResp.errorResult?.errorCode=="SUCCESS" && baseResp.data!=null) {
            // async followed directly by await runs the conversion as a child coroutine and waits,
            // so the steps stay sequential.
            val convertJob=async {
                return@async formatThemeStoreData(baseResp.data)
            }
            convertJob.await().let {
                if(it){
                    success()
                }else{
                    failed("ERROR: CONVERT ERROR")
                }
            }
        }else {
            failed("ERROR:${baseResp.errorResult?.errorMsg}")
            return@launch
        }
    }

    /**
     * Returns null only for a null respThemeStore; a category with no entry in tempTemplatetMap
     * still appears, with an empty child list.
     */
    fun convertResponse(targetItemType: ItemType, respThemeStore: RespThemeStore?, tempTemplatetMap: HashMap<Int?, RespThemeStore>): ThemeGroup?{
        if (respThemeStore==null) return null
        val categories= ArrayList<ThemeCategory>()
        respThemeStore.childmodules.orEmpty().forEach{ category->
            val tempList=ArrayList<ThemeItem>()
            val tempItemListResp=tempTemplatetMap[category.moduleId]
            val childModules=tempItemListResp?.childmodules.orEmpty()
            childModules.forEach{ item->
                val backImage=item.bannerInfo?.backImage.orEmpty()
                item.moduleId?.let {
                    iconUrlById[it]=backImage
                }

                // Reset for every item; any label whose name contains "d3d" (case-sensitive)
                // overrides the requested type with D3D.
                var finalItemType=targetItemType

                // a label containing "d3d" marks the item as a 3D theme
                item.labelConfig?.forEach{
                    if(it.name.orEmpty().contains("d3d")){
                        finalItemType=ItemType.D3D
                    }
                }

                tempList.add(
                    ThemeItem(
                        itemType =  finalItemType,
                        id = item.moduleId ?: 0,
                        name = item.moduleName.orEmpty(),
                        title = item.copywriting?.title.orEmpty(),
                        isVip = item.showTitle==1 ,
                        thumbnailIconUrl = item.bannerInfo?.icon.orEmpty(),
                        thumbnailBannerUrl = item.bannerInfo?.banner.orEmpty(),
                        thumbnailBackGroundUrl = item.bannerInfo?.backImage.orEmpty(),
                        resourceUrl = backImage,
                        extra = item.copywriting?.skipUrl.orEmpty()
                    )
                )
                // Registers the item just added; when the same moduleId appears again, the later
                // item replaces the earlier one.
                item.moduleId?.let {
                    itemById[it]=tempList.last()
                }
            }
            categories.add(
                ThemeCategory(
                    id = category.moduleId ?: 0,
                    name=category.moduleName.orEmpty(),
                    thumbnailIconUrl = category.bannerInfo?.icon.orEmpty(),
                    thumbnailBannerUrl = category.bannerInfo?.banner.orEmpty(),
                    children = tempList,
                )
            )
        }
        // A missing moduleId or title gives a group id of 0 and an empty title.
        val themeGroup=ThemeGroup(
            respThemeStore.moduleId ?: 0,
            respThemeStore.copywriting?.title.orEmpty(),
            categories,
        )
        Logger.logChunked("ThemeStore","convert succeed - $themeGroup")
        return themeGroup
    }




}
