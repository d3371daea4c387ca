/*
 * Reads query results page by page through a queue of PageFetcher units. The constructor derives
 * the page size from the WSFetchSize option, capped by the source's maximum page size. It takes
 * the row skip and limit from the query's SkipLimit, and adjustPageSize turns them into a page
 * range from pageInQuery to lastPage. Each page() call tops up the queue through queuePage and the
 * createPage hook, which returns null here and so queues nothing unless a subclass overrides it.
 * When read-ahead is allowed, it submits several fetchers as background tasks, then runs the head
 * of the queue on the calling thread and returns it. close drains the queue and closes any
 * streamed content left in it.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.PageFetcher;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.BaseStatement;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReader;
import com.ellefen.jdbc.sforce.phoenix.api.io.RecordReference;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.type.Accessor;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractPagedReader
   implements RecordReader
{
   protected int rowsRead = 0;
   /**
    * Reset to -1 each time page() returns a new page, so it sits before that page's first row.
    */
   protected int currentIndex = -1;
   protected int rowsToSkip;
   /**
    * Integer.MAX_VALUE when the query sets no usable limit.
    */
   protected int rowsLimit;
   protected final AbstractRestSession session;
   protected final QueryTree query;
   protected boolean exhausted;
   /**
    * These three, when non-null on the first page, turn off multi-page prefetch; see
    * shouldPrefetchMultiplePages.
    */
   protected String blockingReason = null;
   protected String fetchLock = null;
   protected String writeLock = null;
   protected boolean _closed;
   public static final int DEFAULT_PAGE_SIZE = 100;
   protected final int readAheadSize;
   private final int readAheadOptimization;
   /**
    * FIFO of queued fetchers: queuePage appends, and page() takes the head.
    */
   private final List<PageFetcher> pageQueue = new LinkedList<>();
   protected int pageInQuery;
   protected int lastPage;
   /**
    * Stays null only with the session-only constructor, in which case getPageSize reports 0.
    */
   protected Integer pageSize;

   public int getPageInQuery()
   {
      return this.pageInQuery;
   }

   public int getLastPage() {
      return this.lastPage;
   }

   public final QueryTree getQuery()
   {
      return this.query;
   }

   protected boolean useSkip()
   {
      return true;
   }

   protected boolean useLimit()
   {
      return true;
   }

   protected boolean canParallelFetch()
   {
      return false;
   }

   @Override
   public int getFieldCount()
   {
      return this.query.getColumnCount();
   }

   @Override
   public int getReaderCount()
   {
      return 0;
   }

   @Override
   public int getReferenceCount()
   {
      return 0;
   }

   @Override
   public RecordReader getReader(int referenceNumber)
   {
      return null;
   }

   @Override
   public RecordReference getReference(int referenceNumber)
   {
      return null;
   }

   @Override
   public NativeMetaField getMetaField(int index)
   {
      return (NativeMetaField)this.query.getColumn(index).getColumnDefinition();
   }

   @Override
   public NativeMetaObject getMetaObject()
   {
      return (NativeMetaObject)this.query.getSource().getMetaObject();
   }

   @Override
   public Object getDataForAggregatedColumn(int column, ValueType type)
   {
      return null;
   }

   @Override
   public void close()
   {
      // Fetchers that were queued but never consumed are drained here, and their streamed response
      // content is closed quietly so it is not left open.
      while (!this.pageQueue.isEmpty()) {
         PageFetcher runner = (PageFetcher)this.pageQueue.remove(0);
         HttpResponseData data = runner.getResult();
         if ((data != null) && (data.isStreamed())) {
            StringUtils.closeQuietly(data.getContent2());
         }
      }
      // Once set, page() and queuePage both return null.
      this._closed = true;
   }

   @Override
   public final boolean isClosed()
   {
      return this._closed;
   }

   @Override
   public boolean isRowDeleted()
   {
      return false;
   }

   @Override
   public long getLastModifiedTime()
   {
      return 0L;
   }

   public Accessor<?, ?, ?> getAccessor(AbstractRestSession phoenixSession, int column)
   {
      // The accessor is chosen by the column definition's native type id through the session's
      // type factory.
      int binaryType = this.query.getColumn(column).getColumnDefinition().getNativeTypeId();
      return phoenixSession.getFactory().getTypeFactory().getType(binaryType).getAccessor();
   }

   public void setReaderInitialState(BaseStatement statement)
   {
   }

   private boolean firstPage = true;

   protected final PageFetcher page()
   {
      if (isClosed())
      {
         return null;
      }

      // Prefetching needs a positive ReadAhead option, a subclass that allows parallel fetch, and
      // a pass through the first-page checks.
      boolean shouldPrefetchMultiplePages;
      if (this.readAheadSize > 0) {
         shouldPrefetchMultiplePages = canParallelFetch();
      } else
         shouldPrefetchMultiplePages = false;
      if (shouldPrefetchMultiplePages) {
         shouldPrefetchMultiplePages = shouldPrefetchMultiplePages(this.firstPage);
      }
      if (shouldPrefetchMultiplePages)
      {
         // Keeps queuing until up to readAheadSize + 1 fetchers are waiting, re-applying the
         // prefetch check with the first() flag of the last queued unit.
         while ((this.pageQueue.size() <= this.readAheadSize) && ((this.pageQueue.size() <= 0) || (shouldPrefetchMultiplePages(((BatchResult)this.pageQueue.get(this.pageQueue.size() - 1)).first()))))
         {
            PageFetcher nextQueueUnit = queuePage();

            if (nextQueueUnit == null) {
               break;
            }
            try {
               this.session.getOwnerSession();
               // A rejected submit ends the loop, but queuePage has already added that fetcher to
               // the queue, so it is still run below on the calling thread.
               SqlSession.submitTask(nextQueueUnit);
               this.firstPage = false;
            } catch (RejectedExecutionException ex) {
               break;
            }
         }
      } else {
         // Without prefetch at most one more page is queued; the head taken below may still be an
         // earlier prefetched page.
         queuePage();
         this.firstPage = false;
      }
      PageFetcher runner = this.pageQueue.isEmpty() ? null : (PageFetcher)this.pageQueue.remove(0);

      if ((!isClosed()) && (runner != null)) {
         runner.disableReadAhead();

         // The fetcher is run here on the calling thread, after disableReadAhead.
         runner.run();

         if (runner.getError() != null) {
            // ApiException errors are rethrown unchanged, and any other error is wrapped by
            // ErrorFactory.
            if ((runner.getError() instanceof ApiException))
               throw ((ApiException)runner.getError());
            throw ErrorFactory.newException(null, runner.getError(), 9900);
         }

         runner.onFinish();

         this.currentIndex = -1;

         return runner;
      }

      return null;
   }

   /**
    * Only the first page can be refused. It is refused when a blocking reason is set, or when
    * ReadAheadOptimization is 1 and a write or fetch lock is set; any later page always returns
    * true.
    */
   private boolean shouldPrefetchMultiplePages(boolean firstPage)
   {
      boolean shouldPrefetchMultiplePages = true;
      if (firstPage) {
         if (this.blockingReason != null)
         {
            shouldPrefetchMultiplePages = false;
         } else if ((this.readAheadOptimization == 1) && ((this.writeLock != null) || (this.fetchLock != null)))
         {
            shouldPrefetchMultiplePages = false;
         }
      }
      return shouldPrefetchMultiplePages;
   }

   /**
    * Synchronized because background prefetch and the caller can both reach the shared counters.
    * It returns null when closed, past lastPage with no parallel command pending, or when
    * createPage yields nothing.
    */
   private synchronized PageFetcher queuePage()
   {
      if ((this.pageInQuery <= this.lastPage) ||
         ((shouldProcessMultipleCommandsInParallel()) && (hasNextCommandForParallelProcessing()))) {
         if (isClosed())
         {
            return null;
         }
         PageFetcher nextQueueUnit = createPage();
         if (nextQueueUnit == null)
         {
            return null;
         }
         this.pageInQuery += 1;
         this.pageQueue.add(nextQueueUnit);
         return nextQueueUnit;
      }

      return null;
   }

   public final int getPageSize()
   {
      return this.pageSize == null ? 0 : this.pageSize.intValue();
   }

   /**
    * Also marks the next page() call as a first page again, so the first-page prefetch checks
    * apply anew.
    */
   public final void resetLastPage(int maxPages) {
      this.lastPage = maxPages;
      this.firstPage = true;
   }

   public final boolean isFirstPage() {
      return this.firstPage;
   }

   protected final int getCurrentPageNumber()
   {
      return this.pageInQuery;
   }

   protected PageFetcher createPage() {
      return null;
   }

   public int getRowsToSkip() {
      return this.rowsToSkip;
   }

   public void setRowsToSkip(int rowsToSkip) {
      this.rowsToSkip = rowsToSkip;
   }

   public boolean shouldProcessMultipleCommandsInParallel()
   {
      return false;
   }

   public boolean hasNextCommandForParallelProcessing()
   {
      return false;
   }

   public boolean isPrefetchedPagesExists()
   {
      return !this.pageQueue.isEmpty();
   }

   public int getRemainingRows() {
      return this.rowsLimit - this.rowsRead;
   }

   /**
    * Example with skip 0, limitDecrease 0, limit 250, page size 100 and lastInTxRowsRead -1:
    * startPageNr is 0 and pageRecordsTotal is 250. lastPageNr is 0 + 250 + 100 - 1 = 349, so
    * lastPage = 3. A non-negative lastInTxRowsRead replaces the row total. pageSize must be
    * non-null and positive here, since it is used as a divisor.
    */
   protected void adjustPageSize(int limitDecrease, long lastInTxRowsRead)
   {
      int startPageNr = this.rowsToSkip + limitDecrease;
      int pageRecordsTotal = this.rowsLimit - limitDecrease;

      if (lastInTxRowsRead >= 0L) {
         pageRecordsTotal = (int)Math.min(lastInTxRowsRead, 2147483647L);
      }
      // When skip is not sent to the server, the first page is found by dividing: skipping 250
      // rows at size 100 starts at page 2.
      this.pageInQuery = (useSkip() ? 0 : startPageNr / this.pageSize.intValue());

      // summed as long so that an unlimited row count does not overflow
      long lastPageNr = Math.min((long)startPageNr + pageRecordsTotal + this.pageSize.intValue(), 2147483647L) - 1L;
      // With no limit and size 100, lastPageNr clamps to Integer.MAX_VALUE - 1, giving lastPage
      // 21474836.
      this.lastPage = ((int)lastPageNr / this.pageSize.intValue());
   }

   /**
    * Leaves query and pageSize null and both page counters at 0.
    */
   public AbstractPagedReader(AbstractRestSession session)
   {
      this.session = session;
      this.readAheadSize = session.getOptions().getIntOption("ReadAhead");
      this.readAheadOptimization = session.getOptions().getIntOption("ReadAheadOptimization");
      this.query = null;
   }

   public AbstractPagedReader(QueryTree query, AbstractRestSession session)
   {
      this.query = query;
      this.session = session;
      this.readAheadSize = session.getOptions().getIntOption("ReadAhead");
      this.readAheadOptimization = session.getOptions().getIntOption("ReadAheadOptimization");

      this.pageSize = session.getOptions().getIntOption("WSFetchSize");

      // Example: WSFetchSize 2000 with a maximum of 200 gives 200, and WSFetchSize 0 takes the
      // maximum as is.
      int maxAllowedFetchRows = ((NativeMetaObject)query.getSource().getMetaObject()).getMaximumPageSize();
      if ((this.pageSize != null) && (this.pageSize.intValue() > 0))
      {
         if (maxAllowedFetchRows > 0) {
            this.pageSize = Integer.valueOf(Math.min(maxAllowedFetchRows, this.pageSize.intValue()));
         }
      }
      else
      {
         this.pageSize = Integer.valueOf(maxAllowedFetchRows);
      }

      SkipLimit skipLimiter = null;
      if ((this.query.getSkipLimit() instanceof SkipLimit)) {
         skipLimiter = (SkipLimit)this.query.getSkipLimit();
      }

      // The offset and limit count only if a SkipLimit is present, the value is non-negative and
      // the subclass opts in; otherwise skip is 0 and the limit is unbounded.
      this.rowsToSkip = ((skipLimiter != null) && (skipLimiter.getOffset() >= 0) && (useSkip()) ? skipLimiter.getOffset() : 0);
      this.rowsLimit = ((skipLimiter != null) && (skipLimiter.getLimit() >= 0) && (useLimit()) ? skipLimiter.getLimit() : 2147483647);

      // The page range is set only for a positive page size; otherwise both page counters stay 0.
      if ((this.pageSize != null) && (this.pageSize.intValue() > 0))
         adjustPageSize(0, -1L);
   }
}
