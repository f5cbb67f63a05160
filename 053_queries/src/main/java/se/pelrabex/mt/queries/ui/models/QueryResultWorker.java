/*
 * Builds a query result model on a background thread inside its own QueryResultSession, and hands
 * it to modelReady on the event thread only while that session is active and the model reports
 * active. The model's session becomes a child, and model.detach is registered as cleanup, so
 * cancelling this session before acceptance detaches the model. Once the model is accepted,
 * closing its session drops that cleanup and cancels this session.
 */
package se.pelrabex.mt.queries.ui.models;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTStore;

public abstract class QueryResultWorker<T extends QueryResultModel<?, ?>> extends
        SwingWorker<T, Void>
{
    private final QueryResultSession session;
    /**
     * True once modelReady or failed has been called; passed to completed.
     */
    private boolean currentCompletion;
    private boolean accepted;
    private Runnable releaseCleanup = () ->
    {
    };

    protected QueryResultWorker(MTStore store)
    {
        session = new QueryResultSession(store);
    }

    protected abstract T createModel() throws Exception;

    protected abstract void modelReady(T model) throws Exception;

    protected abstract void failed(Exception failure);

    protected void completed(boolean current)
    {
    }

    public final void cancelLoad()
    {
        cancel(true);
        session.cancel();
    }

    @Override
    protected final T doInBackground() throws Exception
    {
        return session.call(() ->
        {
            T model = createModel();
            session.own(model.session);
            releaseCleanup = session.onClose(model::detach);
            return model;
        });
    }

    @Override
    protected final void done()
    {
        try
        {
            if (!isCancelled())
            {
                session.runIfActive(() ->
                {
                    try
                    {
                        T model = get();
                        if (!model.isActive())
                        {
                            return;
                        }
                        currentCompletion = true;
                        modelReady(model);
                        model.session.onClose(() ->
                        {
                            releaseCleanup.run();
                            session.cancel();
                        });
                        accepted = true;
                    }
                    catch (Exception ex)
                    {
                        currentCompletion = true;
                        failed(ex);
                    }
                });
            }
        }
        finally
        {
            // When the model was not accepted, whether through cancellation, an inactive model or
            // a failure, cancelling the session runs model.detach if a model was created.
            if (!accepted)
            {
                session.cancel();
            }
            completed(currentCompletion);
        }
    }
}
