/*
 * Runs background upkeep for an XpeFactory on one daemon Timer thread. It evicts expired cache
 * elements every 2 seconds and saves modified cached reports every 5 seconds. Every 150 seconds it
 * unregisters timed entry taxonomy sets that no cached report still reaches. Each task catches
 * Throwable, because an uncaught exception would end the timer thread and stop all three tasks.
 */
package net.obsavex.xbrl.xpe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.TaxonomySet;
import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.time.StopWatch;

import system.util.concurrent.ReadWriteLockEx;

/**
 * 缓存维护定时器.
 * <p>
 * 定期清理过期缓存、自动保存已修改的报告、释放不再被引用的入口分类标准.
 */
class XpeMaintenanceTimer extends Timer {
  private XpeFactory factory;

  // 清理缓存中过期的元素
  private class CacheEvictTask extends TimerTask {
    @Override
    public void run() {
      if (factory != null) {
        Cache cache = factory.getCache();
        if (cache == null)
          return;
        try {
          cache.evictExpiredElements();
        } catch (Throwable e) {
          e.printStackTrace();
          LogWatch.error("CacheTimeoutTask: " + e);
        }
      }
    }
  }

  // 释放超时且不再被缓存报告引用的入口分类标准
  private class TaxonomySetTimeoutTask extends TimerTask {
    @Override
    public void run() {
      if (factory != null) {
        try {
        List keys = factory.getCache().getKeys();
        // The keys are copied so that unregistering inside the loop does not change the set being
        // iterated.
        Set<String> guids = new HashSet<String>(factory.entryTaxonomySets
            .keySet());
        for (String guid : guids) {
          Object cached = factory.entryTaxonomySets.get(guid);
          if (cached instanceof SoftTaxonomyEntry) {
            SoftTaxonomyEntry entry = (SoftTaxonomyEntry) cached;
            // Only timed SoftTaxonomyEntry values are considered. A null taxonomy set is
            // unregistered, a set still reached from a cached report is touched to keep it, and
            // any other set is released.
            if (entry.isTimed()) {
              TaxonomySet ts = entry.getTaxonomySet();
              if (ts == null) {
                factory.unregisterEntryTaxonomySet(guid);
              } else if (isReferenced(keys, ts)) {
                entry.touch();
              } else {
                factory.unregisterEntryTaxonomySet(guid);
                System.out.println("Entry timeout: " + guid);
              }
            }
          }
        }
        } catch (Throwable e) {
          e.printStackTrace();
          LogWatch.error("TaxonomySetTimeoutTask: " + e);
        }
      }
    }

    // 是否仍有引用
    private boolean isReferenced(List<Object> keys, TaxonomySet target) {
      for (Object key : keys) {
        if (key == null)
          continue;
        String guid = key.toString();
        TaxonomySet ts = factory.getReportTaxonomySet(guid);
        int count = 0;
        while (ts != null && count++ < 10) {
          if (ts == target)
            return true;
          ts = ts.getBaseTaxonomySet();
        }
      }
      return false;
    }
  }

  private class AutoSaveTask extends TimerTask {
    private StopWatch stopWatch = new StopWatch();

    private void saveReport(XpeReport xpeReport) throws IOException {
      // The failure flag is cleared before each attempt, so a later failure is logged and stored
      // again.
      xpeReport.autoSaveFailed = false;
      stopWatch.reset();
      stopWatch.start();
      xpeReport.getFactory().getStorage().save(xpeReport);
      stopWatch.split();
      LogWatch.info("AutoSave " + xpeReport.getGuid() + " " + stopWatch.toSplitString());
    }

    private void saveIfModified(XpeReport xpeReport,
        ReadWriteLockEx theCacheLock, boolean singleWriter) {
      try {
        if (xpeReport.isModified()) {
          if (singleWriter) {
            saveReport(xpeReport);
          } else {
            // 释放读锁后尝试获取写锁
            theCacheLock.releaseReadLock();

            if (theCacheLock.tryWriteLock(50)) {
              try {
                saveReport(xpeReport);
              } finally {
                theCacheLock.tryReadLock();
                theCacheLock.releaseWriteLock();
              }
            } else {
              // 未取得写锁，跳过保存并恢复读锁
              theCacheLock.tryReadLock();
            }
          }
        }
      } catch (Throwable e) {
        // 仅错误一次
        if (!xpeReport.autoSaveFailed) {
          LogWatch.error("AutoSave: " + e.toString());
          e.printStackTrace();
          try {
            xpeReport.getFactory().getFailStorage().save(xpeReport);
            LogWatch.info("AutoSave OK: failStorage ->" + xpeReport.getGuid());
            // The flag is set only after the fail-storage save succeeds, so a failing fallback is
            // retried on the next run.
            xpeReport.autoSaveFailed = true;
          } catch (Throwable ex) {
            ex.printStackTrace();
          }
        }
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
      if (factory != null) {
        // Value of isSingleWriter: saveIfModified saves under the read lock alone when this is
        // true and upgrades to the write lock otherwise.
        boolean singleWriter = factory.getEnviroment().isSingleWriter();
        Cache cache = factory.getCache();
        if (cache == null)
          return;

        // The keys are snapshotted before the loop, and getQuiet reads an element without updating
        // its access statistics.
        List keys = new ArrayList(cache.getKeys());

        for (Object key : keys) {
          Element e = cache.getQuiet(key);
          if (e != null && e.getObjectValue() instanceof XpeReport) {
            XpeReport xpeReport = (XpeReport) e.getObjectValue();
            try {
              ReadWriteLockEx theCacheLock = xpeReport.getLock();
              // A report whose read lock is not available within 5 is skipped until the next run.
              if (theCacheLock.tryReadLock(5)) {
                try {
                  saveIfModified(xpeReport, theCacheLock, singleWriter);
                } finally {
                  // caution: 任何情况下都释放
                  theCacheLock.releaseReadLock();
                }
              }
            } catch (Throwable ex) {
              ex.printStackTrace();
              LogWatch.error("AutoSave: " + ex);
            }
          }
        }

      }
    }
  }

  XpeMaintenanceTimer(XpeFactory f) {
    // The daemon flag keeps this thread from holding the JVM open; the delays and periods below
    // are in milliseconds.
    super("SMON", true);
    this.factory = f;
    this.schedule(new CacheEvictTask(), 2000, 2000);
    this.schedule(new AutoSaveTask(), 5000, 5000);
    this.schedule(new TaxonomySetTimeoutTask(), 150000, 150000);
  }

  void shutdown() {
    // cancel stops all future runs and purge removes the cancelled tasks from the queue.
    cancel();
    purge();
  }

}
