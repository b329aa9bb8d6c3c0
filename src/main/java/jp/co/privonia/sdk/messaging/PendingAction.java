package jp.co.privonia.sdk.messaging;

/**
 * A unit of work handed to threads and handlers; run() calls execute().
 */
abstract class PendingAction implements Runnable {

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
