/*
 * Holds one shared ThreadPoolExecutor plus two queues. The constructor occupies two pool threads
 * with endless loops. taskWorker takes tasks the pool rejected from pendingTasks and resubmits
 * them, pausing 50 ms after each one. retryWorker waits on retryQueue for RetryRequests whose
 * delay has expired and runs them again until their retry count is used up, then reports the final
 * result through ListResultTask.
 */
package app.http.request;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 *
 * just for http request send
 * */
public class RequestDispatcher {


    public static RequestDispatcher instance = new RequestDispatcher();

    public ThreadPoolExecutor executor;
    public LinkedBlockingDeque<Runnable> pendingTasks = new LinkedBlockingDeque<>();
    public DelayQueue<RetryRequest> retryQueue = new DelayQueue<>();

    /** thread from queue */
    public Runnable retryWorker = new Runnable() {
        @Override
        public void run() {
            RetryRequest tasker = null;
            while (true) {
                try {
                    tasker = retryQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The count is checked before it is incremented. A request that keeps failing is
                // retried at counts 0, 1 and 2, which makes four attempts including the first run.
                // On the next take the count is 3, and ListResultTask is posted with notify as its
                // success flag.
                if (tasker.retryCount < 3) {
                    executor.execute(tasker);
                    tasker.retryCount++;
                } else {
                    ResponseHandler handler = (ResponseHandler) tasker.callback;
                    handler.mainHandler.post(new ListResultTask(handler, tasker.notify, tasker.results));
                }
            }
        }
    };

    public Runnable taskWorker = new Runnable() {
        @Override
        public void run() {
            Runnable runnable = null;
            while (true) {
                try {
                    runnable = pendingTasks.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the pool rejects the task again, the rejection handler puts it back on
                // pendingTasks, so it keeps cycling until a thread or queue slot frees up.
                executor.execute(runnable);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    public RequestDispatcher() {
        // The pool has 3 core threads, a maximum of 10, and a queue of 4. The two workers hold two
        // of the core threads. If 13 requests arrive at once and none finish, request 1 takes the
        // third core thread, requests 2 to 5 wait in the queue, requests 6 to 12 start extra
        // threads up to 10, and request 13 is rejected into pendingTasks.
        executor = new ThreadPoolExecutor(3,
                10, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue(4), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (r != null) {
                    try {
                        // pendingTasks has no capacity limit, so this put does not block.
                        pendingTasks.put(r);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        /** start task schedule thread */
        executor.execute(taskWorker);

        /** start retry schedule thread */
        executor.execute(retryWorker);
    }
}
