/*
 * Buffers log events from any thread in an in-memory queue and sends them to a logging endpoint
 * from one background thread at a time. enqueueLog adds an event and calls startPosting, which
 * starts a LogPoster only when none is running. The poster moves queued events into
 * MessageLogStore, trims the store, then posts each stored entry and deletes it. When the poster
 * ends, finishPosting clears the running flag under the same monitor and starts another poster if
 * events arrived in the meantime.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class LogSender {
    private static final Object lock = new Object();

    /**
     * Guarded by this instance's monitor; it is true from startPosting until the poster's
     * finishPosting, so at most one LogPoster runs.
     */
    private boolean running;
    private boolean disabled;
    private ConcurrentLinkedQueue<Pair<Integer, String>> pendingLogs = new ConcurrentLinkedQueue<Pair<Integer, String>>();
    private MessageLogStore logStore;
    private HttpClient httpClient;
    private ConnectivityManager connectivityManager;

    LogSender(Context context) {
        logStore = new MessageLogStore(context);
        httpClient = new HttpClient(1000, 1000);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private synchronized void startPosting() {
        if (!running) {
            String appId = MessagingCore.getConfiguration().getAppId();
            new LogPoster(appId).start();
            running = true;
        }
    }

    /**
     * enqueueLog adds to the queue before it calls startPosting, so a concurrent entry either is
     * seen here or finds running already false; both paths start a poster.
     */
    private synchronized void finishPosting() {
        running = false;
        if (!pendingLogs.isEmpty())
            startPosting();
    }

    /**
     * Returns false when the connectivity service was not available at construction.
     */
    private boolean hasNetworkConnection() {
        if (null == connectivityManager)
            return false;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (null != activeNetwork && activeNetwork.isConnected());
    }

    public void enqueueLog(int eventCode, String jsonBody) {
        pendingLogs.add(new Pair<Integer, String>(eventCode, jsonBody));
        startPosting();
    }

    private static class UrlBuilder
    {
        private StringBuilder url;

        UrlBuilder() {
            url = new StringBuilder();
            // When the system property is set, its value replaces the default endpoint base.
            url.append(System.getProperty("jp.co.privonia.sdk.messaging.url", "https://log.messaging.example/"));
        }

        public String build() {
            return url.toString();
        }

        public UrlBuilder append(String part) {
            url.append(part);
            return this;
        }
    }

    private class LogPoster extends Thread
    {
        private String baseUrl;
        private String viewerId;

        LogPoster(String appId) {
            // UrlBuilder's base already ends with a slash.
            UrlBuilder urlBase = new UrlBuilder().append("native_sdk");
            // For app id "abc" the result is the base followed by "native_sdk/abc"; sendLog then
            // appends "/" and the viewer id.
            baseUrl = urlBase.append("/" + appId).build();
        }

        /**
         * The entry is deleted once post returns, whatever the status, and only client errors are
         * logged. If post throws, the deletion is skipped and the entry stays stored for a later
         * run.
         */
        private void sendLog(long id, int eventCode, String jsonBody) {
            String url = getBaseUrl() + "/" + viewerId;
            switch (EventSender.EventType.fromCode(eventCode)) {
                case PAGEVIEW:
                    url += "/pageview";
                    break;
                case ATTRIBUTES:
                    url += "/attributes";
                    break;
                case LAUNCH:
                    url += "/launch";
                    break;
                default:
                    break;
            }

            PrivoniaInternalLogger.logDebug("post log url: " + url);
            PrivoniaInternalLogger.logDebug("post log message: " + jsonBody);
            HttpClient.HttpResult result = httpClient.post(url, jsonBody);
            if (result.isClientError())
                PrivoniaInternalLogger.logError(result.getBody());

            logStore.deleteById(id);
        }

        private String getBaseUrl() {
            return baseUrl;
        }

        /**
         * Moves up to 1001 queued entries into the store per run (the bound is inclusive).
         * Anything left is picked up by the follow-up run that finishPosting starts.
         */
        void drainQueue() {
            for (int i = 0; i <= 1000; i++) {
                Pair<Integer, String> pendingLog = pendingLogs.poll();
                if (null == pendingLog)
                    break;

                logStore.append(pendingLog.first, pendingLog.second);
            }
        }

        /**
         * Deletes from the front of the list until 1000 ids remain. Each id is removed from both
         * the store and the list, so the caller's list still matches the store.
         */
        void trimStoredLogs(List<Long> ids) {
            while (ids.size() > 1000) {
                logStore.deleteById(ids.get(0));
                ids.remove(0);
            }
        }

        void sendStoredLogs(List<Long> ids) {
            if (disabled)
                return;

            // Connectivity is checked before each entry. On loss the loop ends and the remaining
            // entries stay stored for the next run.
            for (Long id : ids)
            {
                if (!hasNetworkConnection())
                {
                    PrivoniaInternalLogger.logDebug("post failed. no internet connection");
                    return;
                }
                Pair<Integer, String> log = logStore.findById(id);
                sendLog(id, log.first, log.second);
            }
        }

        @Override
        public void run() {
            try {
                // Draining happens before the viewer id check, so events are persisted even when
                // they cannot be sent yet.
                drainQueue();
                List<Long> ids = logStore.listIds();
                trimStoredLogs(ids);

                viewerId = MessagingCore.getViewerInfo().getViewerId();
                if (TextUtils.isEmpty(viewerId)) {
                    PrivoniaInternalLogger.logDebug("post not processed when viewerId is empty");
                    return;
                }

                sendStoredLogs(ids);
            }
            catch (Throwable t)
            {
                PrivoniaInternalLogger.logException(t);
            }
            finally {
                // Runs on every exit path, including the early return and exceptions, so running
                // is always reset.
                finishPosting();
            }
        }
    }

}
