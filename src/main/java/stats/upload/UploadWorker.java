/*
 * Queues statistics events and uploads them on a background thread, while subclasses supply the
 * upload itself through uploadBatch and uploadCached. enqueue adds under the lock and starts a
 * thread when running is false, and run drains the queue in snapshots until it finds it empty.
 */
package stats.upload;

import java.util.ArrayList;
import java.util.List;

import stats.event.StatsEvent;
import stats.listener.UploadController;

/**
 * 上传队列
 */
public abstract class UploadWorker implements UploadController, Runnable {

    public boolean running = false;
    /**
     * Guards every access to pending.
     */
    public Object lock = new Object();
    public List<StatsEvent> pending = new ArrayList<>();


    public void enqueue(StatsEvent event) {
        synchronized (lock) {
            pending.add(event);
        }
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    // 上传数据库内全部缓存日志
    public void resume() {
        // uploadCached runs on its own new thread, apart from the queue thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadCached();
            }
        }).start();
    }

    /**
     * 继续尝试上传
     */
    @Override
    public void run() {
        while (running) {
            ArrayList<StatsEvent> current = new ArrayList<>();

            // The snapshot is copied and pending cleared under the lock, so uploadBatch runs
            // without holding the lock and enqueue can keep adding meanwhile.
            synchronized (lock) {
                if (pending.isEmpty()) {
                    running = false;
                    return;
                }
                for (StatsEvent event : pending) {
                    current.add(event);
                }
                pending.clear();
            }

            if (!current.isEmpty()) {
                // 开始上传
                boolean success = uploadBatch(current);
                // A false result puts the batch back, so the next pass of the loop tries it again.
                if (!success) {
                    synchronized (lock) {
                        // 失败则重新加入上传队列
                        pending.addAll(current);
                    }
                }
            }
        }
    }


    /**
     * @param events 上传具体操作,取决于上传方式,组合/单个
     * @return 上传结果
     */
    public abstract boolean uploadBatch(List<StatsEvent> events);

    /**
     * 上传数据库数据
     */
    public abstract void uploadCached();

}
