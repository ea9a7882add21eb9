/*
 * Stores upload records as one file each under the app cache directory in statistics/Report. Each
 * file is named id.protocol and holds the record's JSON. saveReport writes a file, loadReports
 * rebuilds the records for one protocol from file names and contents, and deleteReport removes one
 * file by id and protocol. The paths live in static fields set by initPaths from the context, and
 * the constructor creates the folders. getInstance should therefore be called with a usable
 * context before the other methods.
 */
package app.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.http.model.StatisticsRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 缓存工具类
 */

@SuppressLint("StaticFieldLeak")
public class ReportCache {


    /**
     * Single shared instance built on the first getInstance call with double-checked locking; the
     * context from that first call is kept.
     */
    public static volatile ReportCache instance;
    public Context context;

    public ReportCache() {
    }

    //获取单实例
    public static ReportCache getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportCache.class) {
                if (instance == null) {
                    instance = new ReportCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Static, so the paths set by initPaths are shared by every instance; baseDir is the
     * statistics folder and reportDir is its Report subfolder.
     */
    public static String baseDir;
    public static String reportDir;

    /**
     * 文件写入工具
     *
     * @param file   :文件
     * @param data   :内容
     * @param append :是否追加写入
     */
    public static void writeFile(File file, String data, boolean append) {
        FileOutputStream out = null;
        PrintWriter pw = null;
        try {
            out = new FileOutputStream(file, append);
            pw = new PrintWriter(out);
            // println adds a line separator after the data, which loadReports strips when reading
            // back; with append false, any older content is replaced.
            pw.println(data);
            pw.flush();
            out.flush();
        } catch (FileNotFoundException e) {
            // Write failures are only printed, so callers get no signal that the file was not
            // written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除缓存文件
     *
     * @param id:   文件名
     * @param type: 文件类型
     */
    public void deleteReport(String id, int type) {
        // Builds the same id.protocol name that saveReport uses, e.g. id "abc" and type 2 give
        // Report/abc.2.
        String filePath = getReportDir() + "/" + id + "." + type;
        if (!TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * 读取缓存文件
     *
     * @param type: 文件类型
     * @return：上传的数据实体
     */
    public ArrayList<StatisticsRecord> loadReports(int type) {
        FileInputStream is = null;
        ByteArrayOutputStream bos = null;
        ArrayList<StatisticsRecord> list = new ArrayList<>();
        //读出指定类型的数据
        File reportFilePath = new File(getReportDir());    //取文件夹地址
        // A missing report directory returns null rather than an empty list, so callers must tell
        // the two apart; an existing empty directory gives an empty list.
        if (reportFilePath.exists() && reportFilePath.isDirectory()) {    //判断文件夹是否存在且是文件夹
            //取出该文件夹中的所有文件名
            String[] reportFileNames = reportFilePath.list();
            // Only regular files whose names end in ".type" are used; for type 3, the name "abc.3"
            // splits on dots into id "abc" and protocol 3, and the path is rebuilt from those
            // parts.
            if (reportFileNames != null && reportFileNames.length != 0) {
                //指定格式取出文件的 id 和 type，获取文件的id和type，并存入到record中
                for (int i = 0; i < reportFileNames.length; i++) {
                    //获取文件信息
                    File reportFile = new File(reportFilePath, reportFileNames[i]);
                    //创建上传内容的实例
                    StatisticsRecord record = new StatisticsRecord();
                    //判断是否文件且已指定的type格式结尾。如果是，解析文件取出其id和type
                    if (reportFile.isFile() && reportFile.getName().endsWith("." + type)) {
                        //读取文件并且存入到record中
                        String[] fileFullName = reportFile.getName().split("\\.");  //获取文件名,通过点分隔，获取数组
                        //记录文件的id
                        record.id = fileFullName[0];
                        //记录内容的type
                        record.protocol = Integer.valueOf(fileFullName[1]);
                        //加载文件内容
                        File reportFileChild = new File(getReportDir(), record.id + "." + record.protocol);//报告文件路径
                        // Stays empty when storage is unavailable, the file has vanished or
                        // reading fails, so the record is still added but with empty JSON.
                        String report = "";
                        //判断sd的状态
                        String status = Environment.getExternalStorageState();//获取sd卡状态
                        // Content is read when the file is under the internal cache, or when the
                        // external storage state is mounted.
                        if (reportFileChild.getPath().startsWith(context.getCacheDir().getPath())
                                || Environment.MEDIA_MOUNTED.equals(status)) {     //sd卡可用编写代码逻辑
                            if (reportFileChild.exists()) { //文件存在
                                String filePath = reportFileChild.getAbsolutePath(); //获取文件在sd的地址
                                long fileSize = reportFileChild.length() / 1024; //单位 KB  file.length()方法已经换算成字节了，再除1024后就是千字节
                                try {
                                    // Reads in 4 KB chunks into memory until end of file, so the
                                    // whole file content is held at once.
                                    byte[] data = new byte[1024 * 4];   //一次性读取的内容，减少读取内容的次数，提高性能
                                    is = new FileInputStream(reportFileChild);  //读取文件流
                                    bos = new ByteArrayOutputStream();  //输出字节流
                                    //读取文件流并存到字节流中
                                    int len;
                                    while ((len = is.read(data)) != -1) {
                                        bos.write(data, 0, len);
                                    }
                                    bos.flush();    //存储到字节流中
                                    bos.close();    //关闭
                                    // Decoded with the platform default charset; line breaks are
                                    // then removed, which drops the separator that writeFile
                                    // added.
                                    report = new String(bos.toString());    //内容转String
                                    report = report.replace("\r\n", "").replace("\n", "");       //删除回车符
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (bos != null) {
                                        try {
                                            bos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        //记录文件内容
                        record.json = report;
                        //记录创建的时间
                        record.timestamp = System.currentTimeMillis();
                        // The timestamp set just above is the load time, not the time the file was
                        // written.
                        list.add(record);
                    }
                }
            }
        } else {
            return null;
        }
        return list;
    }

    /**
     * 取缓存路径
     *
     * @return ：文件路径
     */
    public String getReportDir() {
        // Paths are computed lazily, so this resolves them even if initPaths has not run yet,
        // provided the context is set.
        if (TextUtils.isEmpty(reportDir)) {
            initPaths();
        }
        return reportDir;
    }

    /**
     * 保存上传数据到缓存文件
     *
     * @param record：上传的数据实体
     */
    public void saveReport(StatisticsRecord record) {
        try {
            // The name encodes id and protocol, e.g. id "abc" and protocol 2 give abc.2, which
            // loadReports parses back; an existing file with the same name is overwritten.
            String fileName = record.id + "." + record.protocol;
            File statisticsFile = new File(getReportDir(), fileName);
            if (!statisticsFile.exists()) {
                statisticsFile.createNewFile();
            }
            writeFile(statisticsFile, record.json, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化文件路径
     */
    @SuppressLint("SdCardPath")
    public void initPaths() {

        //取本应用私有的缓存文件地址
        String cacheDir = context.getCacheDir().getPath();
        // Uses the internal cache directory, so the files are private to the app and the system
        // may clear them when storage runs low.
        baseDir = cacheDir + "/" + "statistics";
        //设置上传内容文件地址
        reportDir = baseDir + "/Report";
    }


    public ReportCache(Context context) {
        this.context = context;
        initPaths();
        if (TextUtils.isEmpty(baseDir)) {//尝试再次初始化路径
            initPaths();
        }
        File baseDirFile = new File(baseDir);
        File reportDirFile = new File(getReportDir());
        // Creates both folders if they are absent, so saveReport can create files without checking
        // for the directory first.
        if (!baseDirFile.exists()) {//没有就创建
            baseDirFile.mkdirs();
        }
        if (!reportDirFile.exists()) {
            reportDirFile.mkdirs();
        }
    }
}
