/*
 * Holds one keyed data item and loads it from a RAM cache (or storage kept by the subclass), then
 * a file cache, then the network. It also writes set or fetched data back to the file cache. get()
 * subscribes a handler and, when idle, starts a file-cache read if nothing was loaded yet, or a
 * network read if data is missing or due. Readers report through onRequestCompleted, which can
 * chain a file read into a network read and ends through finishReading, which notifies and drops
 * all read handlers. set() replaces the data and starts a cache write whose result arrives through
 * onWritingCacheCompleted. The bit flags choose the sources and policies, and onIdle runs whenever
 * no read or write is pending.
 */
package com.raldator.common.root;

import java.util.ArrayList;

public abstract class TLDataItemImpl implements TLDataItem, Cancelable
{
    /**
     * Acts as the RAM-cache key, and every accepted Response must carry this exact value in
     * meta.uri (see isOobValid).
     */
    public final String key;
    public String name;
    /**
     * Current item, or null when there is none or it expired; it is handed to every handler and
     * returned in each LoadResult.
     */
    protected Response data;

    protected final ResponseStore cache;
    protected final Logger logger;

    private State state = State.IDLE;
    /**
     * Greater than zero while handlers are being called; get then ignores its handler, set is
     * refused and removeHandler does nothing, so the handler list is never changed during a
     * notification loop.
     */
    private int notifyDepth;
    /**
     * Read subscribers for the current read; finishReading clears the list.
     */
    private ArrayList handlers;
    private boolean destroyed;
    /**
     * True once the data is known to be in the file cache (after a file read or a successful
     * write), false after fresh network or set data; with a metadata-only update it asks the
     * writer for a muted write.
     */
    private boolean dataStale;
    /**
     * True once the file cache has been tried or set supplied data, so get does not read the file
     * cache again.
     */
    private boolean dataLoaded;
    /**
     * One-shot request consumed by shouldReadNetwork.
     */
    private boolean refreshRequested;
    /**
     * Action returned by the current reader; finishReading runs it before dropping it, to stop the
     * read.
     */
    private Action readTask;
    private Action writeTask;
    /**
     * At most one subscriber waits for the current cache write; a new set replaces it after the
     * previous one was notified.
     */
    private Subscriber pendingWriteHandler;

    /**
     * Bit set fixed at construction: 0x1 keep working without handlers, 0x2 subclass keeps data,
     * 0x4 no file cache, 0x8 always read network, 0x10 network read may stay open, 0x20 set
     * allowed.
     */
    private int flags;

    public TLDataItemImpl(String key, int flags, ResponseStore cache, Logger logger)
    {
        this.key = key;
        this.cache = cache;
        this.logger = logger;
        this.flags = flags;
    }

    /**
     * Marks the item destroyed so later get and set do nothing, then stops any read and write
     * without notifying anyone; either finish call may trigger onIdle.
     */
    @Override
    public final void cancel()
    {
        this.destroyed = true;

        finishReading(false, TLRequestCompletion.ERROR_INTERNAL, true);
        finishWriting(false, TLRequestCompletion.ERROR_INTERNAL, true);
    }

    /**
     * Matters only when data is present, because with no data shouldReadNetwork returns true
     * anyway; the flag is cleared the first time it is consulted.
     */
    public void forceRefresh()
    {
        // the next network check reads the network even if current data is still fresh
        this.refreshRequested = true;
    }

    /**
     * Passes no options, so a network read happens only if shouldReadNetwork allows it.
     */
    public final LoadResult get(Sender handler)
    {
        return get(handler, null);
    }

    /**
     * Returns the current data (possibly null) plus a subscriber whose run() unsubscribes; the
     * subscriber is null when no handler was registered or no read was started. Non-null options
     * force a network read when idle and no file read starts.
     */
    public final LoadResult get(Sender handler, GetOptions options)
    {
        Subscriber resultHandler = null;
        boolean removeHandler = false;

        try
        {
            if (this.destroyed)
            {
                if (this.logger != null) this.logger.debug("TLDataItemImpl::get: [" + this.name + "] being destroyed");
            }
            else
            {
                // A call made from inside a notification still returns the current data but does
                // not subscribe.
                if (this.notifyDepth > 0)
                {
                    // get called from our data handler
                    if (this.logger != null)
                        this.logger.debug("TLDataItemImpl::get: [" + this.name + "] called from data handler - will ignore current handler");

                    handler = null;
                }

                // The RAM cache is consulted only when no read is in progress; during a read the
                // in-memory data is left as it is.
                if (this.state == State.IDLE)
                {
                    /**
                     * Try to see if we have cached data in RAM.
                     */
                    Response cachedData = null;

                    // flag 0x2: data is kept by the subclass itself
                    if ((this.flags & 0x2) != 0)
                    {
                        cachedData = loadLocalData();
                    }
                    else if (this.cache != null)
                    {
                        cachedData = this.cache.get(this.key);
                    }

                    if (cachedData != null)
                    {
                        // Only data that casts, has the right URI and is complete replaces
                        // this.data; otherwise the earlier value stays.
                        Response<Object> cachedOverlay = Response.castTo(Object.class, cachedData);

                        if (cachedOverlay != null)
                        {
                            if (!isOobValid(cachedOverlay, "memorycache"))
                            {
                                if (this.logger != null)
                                    this.logger.debug("TLDataItemImpl::get: [" + this.name + "] got invalid data from memory cache: " + cachedOverlay);
                            }
                            else if (Response.isComplete(cachedOverlay))
                            {
                                this.data = cachedOverlay;

                                // Expired cache data is dropped at once; dataLoaded is then reset
                                // so that the file cache may be read again below.
                                discardExpired();

                                if (this.data == null)
                                {
                                    if (this.logger != null)
                                        this.logger.debug("TLDataItemImpl::get: [" + this.name + "] got expired data from memory cache: " + cachedOverlay);

                                    // allow the file cache to be read again
                                    this.dataLoaded = false;
                                }
                            }
                        }
                    }
                }

                // Applied on every call, not just when idle, so expired data is never returned
                // even while a read is running.
                discardExpired();

                if (handler == null)
                {
                    if (this.logger != null) this.logger.debug("TLDataItemImpl::get: [" + this.name + "] no data handler");
                }
                else
                {
                    if (this.handlers == null)
                    {
                        this.handlers = new ArrayList<>();
                    }

                    // Added before any reader is created, so a reader that calls
                    // onRequestCompleted at any time after this finds the subscriber.
                    resultHandler = new Subscriber(this, handler, false);

                    this.handlers.add(resultHandler);

                    if (this.state == State.IDLE)
                    {
                        // Assume nothing will be started; each successful reader creation clears
                        // this. For example, with flag 0x4 set and data whose updatedAt is still
                        // in the future, no reader starts, the finally block drops the handler and
                        // null is returned as the subscriber.
                        removeHandler = true;

                        boolean readingCacheFile = false;

                        /**
                         * No current data.
                         * Try to load data from file cache.
                         */
                        // flag 0x4: no file cache
                        if ((this.flags & 0x4) == 0 && this.data == null && !this.dataLoaded)
                        {
                            // The state is set before the reader exists, so onRequestCompleted,
                            // whenever the reader calls it, takes the file-cache branch.
                            setState(State.READING_CACHE_FILE, true);

                            try
                            {
                                this.readTask = createCacheReader();
                            }
                            catch (Throwable ex)
                            {
                                if (this.logger != null)
                                    this.logger.error("TLDataItemImpl::get: [" + this.name + "] startReadingCacheFile failed", ex);
                            }

                            // A null task means no file read, and control falls through to the
                            // network check; the state is still READING_CACHE_FILE until the next
                            // setState.
                            if (this.readTask != null)
                            {
                                readingCacheFile = true;
                                removeHandler = false;
                            }
                            else
                            {
                                // not started
                                this.dataLoaded = false;
                            }
                        }

                        /**
                         * Try to load data from network.
                         */
                        if (!readingCacheFile && (options != null || shouldReadNetwork()))
                        {
                            // Entered only when no file read started and either options were given
                            // or shouldReadNetwork agrees; that call also consumes
                            // refreshRequested.
                            setState(State.READING_NETWORK, true);

                            try
                            {
                                // By default this is createDefaultReader; the options are passed
                                // on for the subclass to act on.
                                this.readTask = createNetworkReader(options);
                            }
                            catch (Throwable ex)
                            {
                                if (this.logger != null)
                                    this.logger.error("TLDataItemImpl::get: [" + this.name + "] startReadingNetwork failed", ex);
                            }

                            if (this.readTask == null)
                            {
                                if (this.logger != null)
                                    this.logger.debug("TLDataItemImpl::get: [" + this.name + "] startReadingNetwork failed");
                            }
                            else
                            {
                                removeHandler = false;
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even if an exception escaped, so the item never stays in a reading state with
            // no reader.
            if (removeHandler)
            {
                // Not notifying is deliberate: the handler list held only the new subscriber, and
                // finishReading clears it and returns the state to IDLE.
                finishReading(false, TLRequestCompletion.ERROR_INTERNAL, true);
                resultHandler = null;
            }

            // Lets onIdle run when nothing was started, including on destroyed items.
            completeIfIdle();
        }

        return new LoadResult(this.data, resultHandler);
    }

    /**
     * Replaces the data, or invalidates it when data is null, and, unless flag 0x4 is set, starts
     * writing it to the file cache. The returned subscriber belongs to that write and is null when
     * no write started.
     */
    public final LoadResult set(Response data, Sender handler)
    {
        Subscriber resultHandler = null;
        boolean writeStarting = false;
        boolean writeFailed = false;

        try
        {
            // flag 0x20: set() is allowed
            if ((this.flags & 0x20) == 0)
            {
                // we don't allow set
                if (this.logger != null)
                    this.logger.debug("TLDataItemImpl::set: [" + this.name + "] not allowed");
            }
            else if (this.destroyed)
            {
                if (this.logger != null)
                    this.logger.debug("TLDataItemImpl::set: [" + this.name + "] being destroyed");
            }
            else if (this.notifyDepth > 0)
            {
                // called from a data handler
                if (this.logger != null)
                    this.logger.debug("TLDataItemImpl::set: [" + this.name + "] called from data handler");
            }
            else
            {
                // A null argument means remove the data; this still counts as accepted and is
                // published as a removal.
                boolean invalidate = (data == null);
                boolean accepted = true;

                Response<Object> overlay = null;

                if (!invalidate)
                {
                    overlay = Response.castTo(Object.class, data);

                    // Incomplete or wrongly keyed data is rejected, and the current data is left
                    // untouched.
                    if (!Response.isComplete(overlay))
                    {
                        if (this.logger != null) this.logger.debug("TLDataItemImpl::set: [" + this.name + "] no data");

                        accepted = false;
                    }
                    else if (!isOobValid(overlay, "set"))
                    {
                        if (this.logger != null)
                            this.logger.debug("TLDataItemImpl::set: [" + this.name + "] invalid oob");

                        accepted = false;
                    }
                }

                if (accepted)
                {
                    // Null when invalidating; otherwise the cast data, which discardExpired may
                    // still turn into null.
                    this.data = overlay;

                    if (!invalidate)
                    {
                        discardExpired();

                        if (this.data == null)
                        {
                            if (this.logger != null)
                                this.logger.debug("TLDataItemImpl::set: [" + this.name + "] expired data");
                        }
                    }

                    // Marking the data loaded keeps get from later reading the file cache over it;
                    // stale is false because it is not yet in the file.
                    this.dataLoaded = true;
                    this.dataStale = false;

                    // Published first so the RAM cache matches before any running read is
                    // completed with SUCCESS and any older write is ended with ERROR_API.
                    publishToCache();

                    // finish reading if in progress
                    finishReading(true, TLRequestCompletion.SUCCESS, false);

                    // finish any pending write-to-cache task
                    finishWriting(true, TLRequestCompletion.ERROR_API, false);

                    // flag 0x4: no file cache
                    if ((this.flags & 0x4) == 0)
                    {
                        // Without a handler the write still runs, but nobody is told when it ends.
                        if (handler != null)
                        {
                            this.pendingWriteHandler = new Subscriber(this, handler, true);
                        }

                        // Set before createCacheWriter so the catch block can clear the pending
                        // handler if creating the writer throws.
                        writeStarting = true;

                        // initiate write-to-file-cache task
                        this.writeTask = createCacheWriter(false, null);

                        // A null writer leaves pendingWriteHandler set; it is dropped after the
                        // try block without being notified.
                        if (this.writeTask == null)
                        {
                            if (this.logger != null)
                                this.logger.debug("TLDataItemImpl::set: [" + this.name + "] startWritingCacheFile failed");

                            writeFailed = true;
                        }
                        else
                        {
                            // The caller receives the write subscriber only when a write is
                            // actually running.
                            resultHandler = this.pendingWriteHandler;
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Stops the write and drops its handler before rethrowing the exception unchanged.
            if (writeStarting)
            {
                finishWriting(false, TLRequestCompletion.ERROR_INTERNAL, true);
            }

            throw ex;
        }

        if (writeFailed)
        {
            // The writeTask is null here, so finishWriting does not call completeIfIdle; the call
            // below does.
            finishWriting(false, TLRequestCompletion.ERROR_INTERNAL, true);
        }

        completeIfIdle();

        return new LoadResult(this.data, resultHandler);
    }

    /**
     * Network reader used by the default createNetworkReader.
     */
    protected abstract Action createDefaultReader();

    /**
     * Loads data kept by the subclass itself - used instead of the memory cache.
     */
    protected Response loadLocalData()
    {
        // Null means nothing is held locally, so get keeps any data it already has.
        return null;
    }

    /**
     * Called instead of publishing to the memory cache when the subclass keeps the data itself.
     */
    protected void onDataPublished()
    {
    }

    /**
     * Loads data from file cache.
     *
     * @return non-null if read action has been started
     */
    protected Action createCacheReader()
    {
        // Returning null means no file read; get then goes straight to the network check.
        return null;
    }

    /**
     * Writes data to file cache.
     *
     * @param muted    true if only the metadata of data already in the file cache has changed.
     * @param netState arbitrary state object (comes from the action reading network).
     * @return non-null if write action has been started
     */
    protected Action createCacheWriter(boolean muted, Object netState)
    {
        // Returning null makes set treat the write as failed; after a network read it just means
        // no write is pending.
        return null;
    }

    /**
     * Start loading data from the network.
     * Subclass must act correspondingly on the get options.
     */
    protected Action createNetworkReader(GetOptions options)
    {
        // Ignores the options; subclasses that use them must override this.
        return createDefaultReader();
    }

    /**
     * Called when nothing is being read and no cache write is pending.
     */
    protected void onIdle()
    {
    }

    /**
     * This method must be called by data-cache-writer when the writing operation has finished.
     *
     * @param success true if successfully written to file.
     *                <pre>false</pre> otherwise.
     */
    public final void onWritingCacheCompleted(boolean success)
    {
        // Cleared first so that finishWriting does not run the finished writer again as a stop
        // request.
        this.writeTask = null;

        if (success)
        {
            // data is now in the file cache
            this.dataStale = true;
        }
        else
        {
            if (this.logger != null)
                this.logger.debug("TLDataItemImpl::onWritingCacheCompleted: [" + this.name + "] failed");
        }

        // Delivers SUCCESS or ERROR_INTERNAL to the pending write subscriber; completeIfIdle is
        // called explicitly next because finishWriting skips it when no task was stopped.
        finishWriting(true, success ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL, true);

        completeIfIdle();
    }

    /**
     * This method must be called by the file cache and network readers when they have completed.
     * <p/>
     * A null <pre>completion</pre> from a network read keeps the read alive after handlers have been notified.
     *
     * @param netState the current state of the operation owner (the network job)
     */
    public final void onRequestCompleted(TLRequestCompletion completion, Response result, Object netState)
    {
        // The finished task is cleared before any new reader is created, so finishReading will not
        // run it again; a network read kept open stays referenced so it can still be stopped.
        if (completion != null || this.state != State.READING_NETWORK || (this.flags & 0x10) == 0)
            this.readTask = null;

        // Any exception below is logged and turned into ERROR_INTERNAL, which then ends the read.
        try
        {
            // The flags are set whether or not the read succeeded, so a failed file read is not
            // retried by later get calls.
            if (this.state == State.READING_CACHE_FILE)
            {
                this.dataLoaded = true;
                this.dataStale = true;

                if (completion != TLRequestCompletion.SUCCESS)
                {
                    if (this.logger != null)
                        this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] cache - reading cache failed " + completion);
                }
                else
                {
                    if (Response.isComplete(result))
                    {
                        if (!isOobValid(result, "filecache"))
                        {
                            if (this.logger != null)
                                this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] cache - invalid oob");
                        }
                        else
                        {
                            this.data = result;

                            discardExpired();

                            if (this.data == null)
                            {
                                if (this.logger != null)
                                    this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] cache - expired data");
                            }
                            else
                            {
                                // we have valid data

                                // ram cache
                                publishToCache();

                                // report immediately
                                notifyHandlers(null);
                            }
                        }
                    }
                }

                // Subscribers that unsubscribed during a notification are still in the list, so
                // they are removed here before checking whether anyone remains.
                pruneHandlers();

                // With no listeners left, or with fresh data, the read ends as SUCCESS; only
                // otherwise does the file read chain into a network read.
                if (CommonUtils.isEmpty(this.handlers))
                {
                    // everybody left
                    completion = TLRequestCompletion.SUCCESS;
                }
                else if (!shouldReadNetwork())
                {
                    // current data is fresh enough
                    completion = TLRequestCompletion.SUCCESS;
                }
                else
                {
                    // request from network
                    setState(State.READING_NETWORK, true);

                    // readTask was already cleared on entry, so this new reader is not overwritten
                    // or stopped by the finished one.
                    this.readTask = createNetworkReader(null);

                    if (this.readTask != null)
                    {
                        // A null completion keeps the handlers and the new read alive past this
                        // call.
                        completion = null;
                    }
                    else
                    {
                        if (this.logger != null)
                            this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] cache - startReadingNetwork failed");

                        completion = TLRequestCompletion.ERROR_INTERNAL;
                    }
                }
            }
            else if (this.state == State.READING_NETWORK)
            {
                // A null completion means the reader wants to keep the read open and only deliver
                // interim data.
                boolean readFailed = false;

                // Without flag 0x10 an open-ended read is not allowed and is handled as an
                // ordinary success.
                if (completion == null)
                {
                    // they want to hold on after we notify the handlers
                    // flag 0x10: a network read may stay open
                    if ((this.flags & 0x10) == 0)
                    {
                        if (this.logger != null)
                            this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] network - they want to keep network - rejected");

                        completion = TLRequestCompletion.SUCCESS;
                    }
                }
                else if (completion != TLRequestCompletion.SUCCESS)
                {
                    if (this.logger != null)
                        this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] network - reading network failed " + completion);

                    // A failed read skips all data handling; finishReading then sends the error
                    // code with the unchanged current data.
                    readFailed = true;
                }

                if (!readFailed)
                {
                    if (!isOobValid(result, "network"))
                    {
                        if (this.logger != null)
                            this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] network - invalid oob");

                        completion = TLRequestCompletion.ERROR_INTERNAL;
                    }
                    else
                    {
                        // if new data is not complete

                        boolean onlyMeta = false;
                        boolean hasData = true;

                        // An incomplete result updates only metadata. For example, if the data
                        // came from the file (dataStale true) and the network returns meta only,
                        // the payload is kept and the writer is called with muted true and a null
                        // state.
                        if (!Response.isComplete(result))
                        {
                            if (this.data == null)
                            {
                                if (this.logger != null)
                                    this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] network - neither new data nor current");

                                // There is nothing to keep, so the read ends with an error and no
                                // cache is touched.
                                completion = TLRequestCompletion.ERROR_INTERNAL;
                                hasData = false;
                            }
                            else
                            {
                                // keep current payload with the new metadata
                                this.data = new Response(result.meta, this.data.payload);
                                onlyMeta = true;
                                netState = null;
                            }
                        }
                        else
                        {
                            // A complete result replaces the data entirely and is not yet in the
                            // file cache.
                            this.data = result;
                            this.dataStale = false;
                        }

                        if (hasData)
                        {
                            // Any earlier cache write is ended with ERROR_API before the new write
                            // starts, so only one writer is referenced at a time.
                            publishToCache();

                            // stop any pending cache write
                            finishWriting(true, TLRequestCompletion.ERROR_API, true);

                            // flag 0x4: no file cache
                            if ((this.flags & 0x4) == 0)
                            {
                                this.writeTask = createCacheWriter(this.dataStale && onlyMeta, netState);
                            }

                            // For a read kept open, handlers receive the data now but stay
                            // subscribed; otherwise the final notification comes from
                            // finishReading.
                            if (completion == null)
                            {
                                notifyHandlers(null);
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.logger != null)
                    this.logger.debug("TLDataItemImpl::onRequestCompleted: [" + this.name + "] invalid state " + this.state);

                // Reached for a callback that arrives after the state went back to IDLE, for
                // example after cancel.
                completion = TLRequestCompletion.ERROR_INTERNAL;
            }
        }
        catch (Throwable ex)
        {
            if (this.logger != null)
                this.logger.error("TLDataItemImpl::onRequestCompleted: [" + this.name + "] st=" + this.state + " code=" + completion + " - failed", ex);

            completion = TLRequestCompletion.ERROR_INTERNAL;
        }

        // A null completion leaves the read, its task and its handlers in place.
        if (completion != null)
        {
            finishReading(true, completion, true);
        }
    }

    /**
     * Iterates backwards so that removing an entry by index does not skip the next one.
     */
    private void pruneHandlers()
    {
        if (CommonUtils.isEmpty(this.handlers))
            return;

        for (int ih = this.handlers.size() - 1; ih >= 0; ih--)
        {
            Subscriber subscriber = (Subscriber) this.handlers.get(ih);

            if (subscriber.takeHandler(false) == null)
                this.handlers.remove(ih);
        }
    }

    /**
     * Called from Subscriber.run, which clears the subscriber first; during a notification the
     * removal is skipped, and pruneHandlers or finishReading drops the entry later.
     */
    private void removeHandler(Subscriber subscriber)
    {
        if (this.notifyDepth > 0)
        {
            // do not change collections within notification loop
            return;
        }

        if (subscriber.forWrite)
        {
            // Ignores write subscribers that have already been replaced or finished.
            if (subscriber == this.pendingWriteHandler)
            {
                this.pendingWriteHandler = null;

                // flag 0x1: keep working when the last handler leaves
                if ((this.flags & 0x1) == 0)
                {
                    // finish now since nobody is going to be called from there
                    finishWriting(false, TLRequestCompletion.SUCCESS, true);
                }
            }
        }
        else if (!CommonUtils.isEmpty(this.handlers))
        {
            this.handlers.remove(subscriber);

            // When the last read subscriber leaves mid-read, the read is stopped without
            // notification, unless flag 0x1 asks to keep going.
            if (CommonUtils.isEmpty(this.handlers) && (this.state != State.IDLE))
            {
                if ((this.flags & 0x1) == 0)
                {
                    finishReading(false, TLRequestCompletion.SUCCESS, true);
                }
            }
        }
    }

    /**
     * A null completion is an interim update and keeps subscribers; a non-null one is final, and
     * takeHandler(true) clears each subscriber so it is called at most once.
     */
    private void notifyHandlers(TLRequestCompletion completion)
    {
        boolean bComplete = (completion != null);

        // Read once so every handler in this pass gets the same reference.
        Response overlay = this.data;

        this.notifyDepth++;

        try
        {
            if (!CommonUtils.isEmpty(this.handlers))
            {
                // The size is checked on each pass, but the list cannot change here because get
                // and removeHandler leave it alone while notifyDepth is above zero.
                for (int ih = 0; ih < this.handlers.size(); ih++)
                {
                    Subscriber subscriber = (Subscriber) this.handlers.get(ih);

                    Sender handler = subscriber.takeHandler(bComplete);

                    if (handler != null)
                        handler.send(completion, overlay);
                }
            }
        }
        finally
        {
            this.notifyDepth--;
        }
    }

    /**
     * A null completion becomes ERROR_INTERNAL, so handlers always receive a final, non-null code.
     */
    private void finishReading(boolean callNotify, TLRequestCompletion completion, boolean completeIfIdle)
    {
        if (completion == null)
            completion = TLRequestCompletion.ERROR_INTERNAL;

        if (this.readTask != null)
        {
            // Running the reader's action stops the read; the reference is dropped so it never
            // runs twice.
            this.readTask.run();
            this.readTask = null;
        }

        if (callNotify)
        {
            notifyHandlers(completion);
        }

        // All read subscribers are dropped, whether or not they were notified.
        if (this.handlers != null)
        {
            this.handlers.clear();
        }

        // If the state is already IDLE, setState returns early and onIdle is not triggered from
        // here.
        setState(State.IDLE, completeIfIdle);
    }

    private void finishWriting(boolean callNotify, TLRequestCompletion completion, boolean completeIfIdle)
    {
        if (completion == null)
            completion = TLRequestCompletion.ERROR_INTERNAL;

        boolean finishComplete = false;

        // finishComplete records that a write was actually stopped; only then may completeIfIdle
        // run at the end.
        if (this.writeTask != null)
        {
            this.writeTask.run();
            this.writeTask = null;

            finishComplete = true;
        }

        // Raised so that a handler calling get or set from inside the callback is ignored or
        // refused.
        this.notifyDepth++;

        try
        {
            // Taken even when not notifying, so the handler is dropped in both cases.
            Subscriber pendingHandler = this.pendingWriteHandler;
            this.pendingWriteHandler = null;

            if (callNotify)
            {
                if (pendingHandler != null)
                {
                    Sender sender = pendingHandler.takeHandler(true);

                    if (sender != null)
                    {
                        sender.send(completion, this.data);
                    }
                }
            }
        }
        finally
        {
            this.notifyDepth--;
        }

        if (completeIfIdle && finishComplete)
        {
            completeIfIdle();
        }
    }

    /**
     * An unchanged state is a no-op, so onIdle is not called.
     */
    private void setState(State newState, boolean completeIfIdle)
    {
        if (this.state == newState)
            return;

        this.state = newState;

        if (completeIfIdle)
        {
            completeIfIdle();
        }
    }

    /**
     * onIdle can run many times over the item's life, once per call that finds no read and no
     * write pending.
     */
    private void completeIfIdle()
    {
        if ((this.state == State.IDLE) && (this.writeTask == null))
        {
            onIdle();
        }
    }

    /**
     * Data must pass Response.isValid and carry exactly this item's key as meta.uri, compared in a
     * null-safe way; source is used only for logging.
     */
    private boolean isOobValid(Response data, String source)
    {
        if (!Response.isValid(data))
        {
            if (this.logger != null)
                this.logger.debug("TLDataItemImpl::isDataOobValid: [" + this.name + "] " + source + " - no URI: " + String.valueOf(data));

            return false;
        }

        if (!CommonUtils.equalsNullSafe(data.meta.uri, this.key))
        {
            if (this.logger != null)
                this.logger.debug("TLDataItemImpl::isDataOobValid: [" + this.name + "] " + source + " - alien uri: " + String.valueOf(data));

            return false;
        }

        return true;
    }

    private void publishToCache()
    {
        // flag 0x2: data is kept by the subclass itself
        if ((this.flags & 0x2) != 0)
        {
            // With flag 0x2 the subclass is only told, and the RAM cache is never written.
            onDataPublished();
            return;
        }

        if (this.cache == null)
            return;

        // Null data is published as a Response keyed by this item with no payload, which stands
        // for removal.
        if (this.data == null)
        {
            // remove item
            ResourceMeta meta = new ResourceMeta();
            meta.uri = this.key;
            this.cache.put(new Response(meta, null));
        }
        else
        {
            this.cache.put(this.data);
        }
    }

    /**
     * Drops data that is incomplete, or whose expiresAt is positive and not in the future. For
     * example, expiresAt 0 never expires, and expiresAt 1000 expires once currentTime reaches
     * 1000.
     */
    private void discardExpired()
    {
        boolean expired = false;

        if (this.data != null)
        {
            if (!Response.isComplete(this.data))
            {
                expired = true;
            }
            else if ((this.data.meta.expiresAt > 0) && (this.data.meta.expiresAt <= ResourceMeta.currentTime()))
            {
                expired = true;
            }
        }

        if (expired)
        {
            this.data = null;
        }
    }

    /**
     * With no data this always returns true. With data, it returns true after a forced refresh or
     * with flag 0x8; otherwise updatedAt acts as the next refresh time. For example, updatedAt
     * 1000 gives false at time 900 and true at time 1000, and updatedAt 0 or less gives false.
     */
    private boolean shouldReadNetwork()
    {
        if (this.data != null)
        {
            if (this.refreshRequested)
            {
                this.refreshRequested = false;
            }
            // flag 0x8: always read the network
            else if ((this.flags & 0x8) == 0)
            {
                if (this.data.meta.updatedAt <= 0)
                {
                    // no time set
                    return false;
                }

                if (this.data.meta.updatedAt > ResourceMeta.currentTime())
                {
                    // time not reached yet
                    return false;
                }
            }
        }

        return true;
    }

    private enum State
    {
        IDLE,
        READING_CACHE_FILE,
        READING_NETWORK
    }

    /**
     * Handle given to callers. run() unsubscribes it, and clear() makes takeHandler return null so
     * later notifications skip it.
     */
    private static class Subscriber implements Action
    {
        public final boolean forWrite;
        private TLDataItemImpl owner;
        private Sender handler;

        public Subscriber(TLDataItemImpl owner, Sender handler, boolean forWrite)
        {
            this.owner = owner;
            this.handler = handler;
            this.forWrite = forWrite;
        }

        @Override
        public void run()
        {
            // The owner is nulled by clear, so a second run() or a run() after a final
            // notification does nothing.
            if (this.owner != null)
            {
                TLDataItemImpl t = this.owner;
                // Cleared before removeHandler so the subscriber receives no more callbacks even
                // when removeHandler declines during a notification.
                clear();
                t.removeHandler(this);
            }
        }

        /**
         * Returns the handler even when tryKill clears it, so a final notification delivers
         * exactly once.
         */
        public Sender takeHandler(boolean tryKill)
        {
            Sender handler = this.handler;

            if (tryKill)
            {
                clear();
            }

            return handler;
        }

        public void clear()
        {
            this.owner = null;
            this.handler = null;
        }
    }
}
