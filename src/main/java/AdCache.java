/*
 * Keeps a size-capped cache of advertisements, their media records and outgoing reports in three
 * subdirectories under the device's private file root, using FileConnection. Ad and media files
 * are named by the SHA-1 hex of the ad id or media URI. A media record carries a counter that
 * saveAd raises for each ad referencing it and deleteAd lowers, and the file is removed when the
 * counter reaches zero. Before each write the size of the whole root tree is compared with
 * maxSize, and least recently accessed ads are evicted until the new data fits. Reports start as
 * "===<millis>" files, are prefixed with a token when loaded, and can later be renamed back or
 * deleted. initialize must run first to build the paths and clear the disabled flags; every public
 * method is static and synchronized on the class, so nested calls re-enter the same monitor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class AdCache {

   /**
    * Built by initialize from the platform's private directory plus "nae" and a separator. Every
    * file URL in this class starts with it.
    */
   private static String rootPath = null;
   /**
    * Relative subdirectory names, each ending with the separator. They are joined as rootPath +
    * subdirectory + file name.
    */
   private static String reportsPath = null;
   private static String adsPath = null;
   private static String mediaPath = null;
   /**
    * Lives directly under rootPath. When present, readMaxSize takes its first eight bytes as a
    * DataInputStream long.
    */
   private static String sizeFileName = "cache.rc";
   /**
    * Byte limit for the whole root tree, including all three subdirectories and the size file. The
    * default 153600 stays when readMaxSize fails.
    */
   private static long maxSize = 153600;
   /**
    * Starts true, so ad and media calls return early until initialize has created the media
    * directory.
    */
   private static boolean disabled = true;
   /**
    * Starts true, so report calls do nothing until initialize has prepared the reports directory.
    */
   private static boolean reportsDisabled = true;

   public static synchronized void initialize() {
      String rootDirectory = null;
      // With no private directory reported by the platform, both caches are marked disabled.
      if((rootDirectory = System.getProperty("fileconn.dir.private")) == null) {
         disabled = true;
         reportsDisabled = true;
      }

      // The separator defaults to "/" unless the platform's file.separator property is set.
      String separator = "/";
      String sep;
      if((sep = System.getProperty("file.separator")) != null) {
         separator = sep;
      }

      rootPath = rootDirectory + "nae" + separator;
      adsPath = "ads" + separator;
      mediaPath = "media" + separator;
      reportsPath = "reports" + separator;

      FileConnection conn = null;
      try {
         // The root must exist before its subdirectories can be created. A failure here disables
         // both caches.
         conn = openConnection(rootPath, Connector.READ_WRITE, 10);
         if(!conn.exists()) {
            conn.mkdir();
         }

      } catch (Exception e) {
         disabled = true;
         reportsDisabled = true;
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      // If the reports directory already exists, tagged reports from an earlier run are renamed
      // back to pending names. reportsDisabled is cleared first because markReportsSent returns at
      // once while it is set.
      try {
         conn = openConnection(rootPath + reportsPath, Connector.READ_WRITE, 10);
         if(!conn.exists()) {
            conn.mkdir();
            reportsDisabled = false;
         } else {
            reportsDisabled = false;
            markReportsSent((String)null);
         }
      } catch (Exception e) {
         reportsDisabled = true;
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      try {
         // Failing to open or create the ads directory disables the ad cache.
         conn = openConnection(rootPath + adsPath, Connector.READ_WRITE, 10);
         if(!conn.exists()) {
            conn.mkdir();
         }
      } catch (Exception e) {
         disabled = true;
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      try {
         conn = openConnection(rootPath + mediaPath, Connector.READ_WRITE, 10);
         if(!conn.exists()) {
            conn.mkdir();
         }

         // This is the only place that clears disabled, and it is reached once the media directory
         // exists or has just been created.
         disabled = false;
      } catch (Exception e) {
         disabled = true;
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      try {
         // Any failure while reading the size file leaves maxSize at its current value.
         maxSize = readMaxSize();
      } catch (Exception e) {
         ;
      }

   }

   private static synchronized long getMaxSize() {
      return maxSize;
   }

   public static synchronized int countReports(boolean reportsSent) {
      int count = 0;
      if(!reportsDisabled) {
         FileConnection conn = null;
         Enumeration list = null;

         try {
            conn = openConnection(rootPath + reportsPath, Connector.READ, 10);
            // The filter "===*" matches only pending report names, because token-tagged names such
            // as "t1===1700" do not begin with "===".
            list = conn.list("===*", false);
         } catch (Exception e) {
            throw new SerializationException("Failed to read reports directory", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         // The count is found by draining the enumeration, which was obtained before the
         // connection was closed.
         while(list.hasMoreElements()) {
            list.nextElement();
            ++count;
         }
      }

      return count;
   }

   public static synchronized int countReportsOlderThan(long timeMillis) {
      int count = 0;
      if(!reportsDisabled) {
         FileConnection conn = null;
         Enumeration list = null;

         try {
            conn = openConnection(rootPath + reportsPath, Connector.READ, 10);
            list = conn.list("===*", false);
         } catch (Exception e) {
            throw new SerializationException("Failed read reports directory list", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(list.hasMoreElements()) {
            try {
               String name = (String)list.nextElement();
               // The part after "===" is the currentTimeMillis value saveReport used as the name.
               // For example, "===1000" counts when timeMillis is 2000. A name that does not parse
               // is skipped by the catch.
               long time = Long.parseLong(name.substring("===".length()));
               if(time < timeMillis) {
                  ++count;
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      return count;
   }

   /**
    * Returns null when the cache is disabled, when the ad file is missing or unreadable, or when
    * requireActive rejects the ad. Otherwise it returns the ad with its media records attached.
    */
   public static synchronized Advertisement loadAd(String adId, boolean touch, boolean requireActive) {
      if(disabled) {
         return null;
      } else {
         FileConnection conn = null;
         Advertisement a = null;

         try {
            String hash = TextUtils.sha1Hex(adId);
            conn = openConnection(rootPath + adsPath + hash, Connector.READ, 10);
            // readAd returns null for a missing file, and any exception also becomes null, so a
            // lookup never throws here.
            a = readAd(conn);
         } catch (Exception e) {
            a = null;
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         if(a != null) {
            Vector media = a.getDataNames();
            Enumeration imgEnum = media.elements();

            // Each data name goes to loadMediaData, which hashes it to find the media file and
            // attaches the result to the ad.
            while(imgEnum.hasMoreElements()) {
               String img = (String)imgEnum.nextElement();
               a.addItem(loadMediaData(img));
            }

            // With requireActive set, an ad that has no active extra is hidden. If all of its
            // extras are also valid, the ad is deleted without a report. Because deleteAd reloads
            // with requireActive false, it does not come back into this branch.
            if(requireActive && !a.anyExtraActive()) {
               if(a.allExtrasValid()) {
                  deleteAd(adId, false, 0);
               }

               return null;
            }

            // touch rewrites the ad file with the current time as last access. That time drives
            // eviction order in evictOldestAd and the age score in selectAds.
            if(touch) {
               touchAd(a, new Date());
            }
         }

         return a;
      }
   }

   public static synchronized void deleteAd(String adId, boolean report, int code) {
      if(disabled) {
         return;
      }

      FileConnection conn = null;
      Advertisement ad = null;
      // The ad is reloaded without touching it or checking activity, so an inactive ad can still
      // be removed. A null result means nothing is cached under this id.
      if((ad = loadAd(adId, false, false)) == null) {
         return;
      }

      Enumeration media = ad.getDataNames().elements();

      // Drops one reference from each media record the ad uses. Failures are ignored so the ad
      // file is still deleted.
      while(media.hasMoreElements()) {
         try {
            updateMediaData((String)media.nextElement(), -1);
         } catch (Exception e) {
            ;
         }
      }

      try {
         String hash = TextUtils.sha1Hex(adId);
         conn = openConnection(rootPath + adsPath + hash, Connector.READ_WRITE, 10);
         if(conn.exists()) {
            conn.delete();
            // The deletion report is written only when a file actually existed and was removed,
            // and code is passed on to AdDeletedMessage.
            if(report) {
               saveReport(new AdDeletedMessage(adId, ad.getGuid(), code));
            }
         }
      } catch (Exception e) {
         throw new SerializationException("Failed to delete ad from cache", e);
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

   }

   /**
    * Deletes the file whatever its counter holds. updateMediaData calls this when the counter
    * falls to zero or below, and saveMediaData calls it before recreating an existing record.
    */
   private static synchronized void deleteMediaData(String uri) {
      FileConnection conn = null;
      if(!hasMedia(uri)) {
         return;
      }

      try {
         String hash = TextUtils.sha1Hex(uri);
         conn = openConnection(rootPath + mediaPath + hash, Connector.READ_WRITE, 10);
         if(conn.exists()) {
            conn.delete();
         }
      } catch (Exception e) {
         throw new SerializationException("Failed to delete media data from cache", e);
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

   }

   public static synchronized void saveReport(NamedItem report) {
      if(!reportsDisabled) {
         FileConnection conn = null;
         OutputStream out = null;

         DataWriter writer;
         try {
            // The report is serialized first so its exact byte length can be used in the space
            // check.
            writer = new DataWriter();
            report.writeFields(writer);
         } catch (IOException e) {
            throw new SerializationException("Failed to serialize report", e);
         }

         long reportSize = (long)writer.buffer.size();
         // Example: with a limit of 153600, a tree of 153000 bytes and an 800-byte report, 153800
         // exceeds the limit. evictToSize(152800) runs, and if the tree is still above 152800 the
         // report is dropped without an error.
         if(getDirectorySize() + reportSize > getMaxSize()) {
            evictToSize(getMaxSize() - reportSize);
            if(getDirectorySize() > getMaxSize() - reportSize) {
               return;
            }
         }

         // The save time becomes the file name. countReportsOlderThan parses it back, and
         // loadReports and markReportsSent use the "===" marker.
         String tailName = "" + System.currentTimeMillis();

         try {
            conn = openConnection(rootPath + reportsPath + "===" + tailName, Connector.READ_WRITE, 10);
            conn.create();
            out = conn.openOutputStream();
            out.write(writer.buffer.toByteArray());
         } catch (Exception e) {
            // A partly written file is removed before the failure is rethrown.
            if(conn != null && conn.exists()) {
               try {
                  conn.delete();
               } catch (IOException e1) {
                  ;
               }
            }

            throw new SerializationException("Failed to save report file", e);
         } finally {
            try {
               // The writer is closed on success as well as failure, because this finally block
               // runs either way.
               writer.close();
            } catch (IOException e) {
               ;
            }

            if(out != null) {
               try {
                  out.close();
               } catch (IOException e) {
                  ;
               }
            }

            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

      }
   }

   public static synchronized Vector loadReports(String token, int limit) {
      Vector result = new Vector();
      FileConnection conn = null;
      Enumeration reports = null;
      Vector names = new Vector();
      if(reportsDisabled) {
         return result;
      } else {
         try {
            conn = openConnection(rootPath + reportsPath, Connector.READ, 10);
            // Every file is listed, and the name filter is applied in the loop below.
            reports = listFiles(conn, (String)null, 10);
         } catch (Exception e) {
            throw new SerializationException("Failed to read reports dir", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         int i1 = 0;

         // Pending reports are named "===<time>", loaded ones carry the token as prefix
         while(reports.hasMoreElements() && i1 < 100 && i1 < limit) {
            String file = (String)reports.nextElement();
            // At most limit matching names, and never more than 100, are gathered per call. These
            // are pending files and files already tagged with this token.
            if(file.startsWith("===") || file.startsWith(token)) {
               names.addElement(file);
               ++i1;
            }
         }

         i1 = 0;

         while(i1 < names.size()) {
            try {
               String name = (String)names.elementAt(i1);
               // Gathered files are opened READ_WRITE so that each one can be renamed or deleted
               // after it is read.
               conn = openConnection(rootPath + reportsPath + name, Connector.READ_WRITE, 10);

               try {
                  NamedItem report = readReport(conn);
                  result.addElement(report);
                  // A pending file is tagged by prefixing the token. For example, "===1700" with
                  // token "t1" becomes "t1===1700", which clearReports and markReportsSent can
                  // match with "t1===*". Files already tagged keep their names.
                  if(name.startsWith("===")) {
                     conn.rename(token + name);
                  }
               } catch (SerializationException e) {
                  conn.delete();
               }
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }

            ++i1;
         }

         // Reports come back in directory listing order, with unreadable ones left out.
         return result;
      }
   }

   public static synchronized void saveAd(Advertisement ad) {
      if(!disabled) {
         FileConnection conn = null;
         DataWriter writer = new DataWriter();
         OutputStream out = null;
         boolean update = false;
         // Last access is set to now before serializing, so a newly saved ad is the last candidate
         // for eviction.
         ad.setLastAccess(new Date());
         Vector oldNames;
         // When replacing a cached ad, the old version's media names are collected so references
         // can be compared with the new version.
         if(hasAd(ad.getId())) {
            update = true;
            Advertisement oldAd = loadAd(ad.getId(), false, false);
            if(oldAd == null) {
               throw new SerializationException("Failed to load old ad");
            }

            oldNames = oldAd.getDataNames();
         } else {
            oldNames = new Vector();
         }

         Vector names = ad.getDataNames();
         Enumeration imgs = oldNames.elements();

         // Media that only the old version used loses one reference.
         while(imgs.hasMoreElements()) {
            String name = (String)imgs.nextElement();
            if(!names.contains(name)) {
               updateMediaData(name, -1);
            }
         }

         Vector savedItems = new Vector();
         Vector creatives = ad.getDisplayItems();
         Enumeration itemEnum = creatives.elements();

         // Each ContentResponse whose URI the old version did not already reference takes one
         // reference. An existing record is raised by one, and a new record is raised before its
         // first save. savedItems records every reference taken so a later failure can release
         // them all.
         while(itemEnum.hasMoreElements()) {
            CacheListener item = (CacheListener)itemEnum.nextElement();
            if(item instanceof ContentResponse) {
               ContentResponse img = (ContentResponse)item;
               if(!oldNames.contains(img.getUri())) {
                  try {
                     if(hasMedia(img.getUri())) {
                        updateMediaData(img.getUri(), 1);
                        savedItems.addElement(img.getUri());
                     } else {
                        img.increaseSize(1);
                        saveMediaData(img);
                        savedItems.addElement(img.getUri());
                     }
                  } catch (Exception e) {
                     // Rollback releases the references already taken in this call, then the
                     // failure is rethrown.
                     int i = 0;

                     while(i < savedItems.size()) {
                        updateMediaData((String)savedItems.elementAt(i), -1);
                        ++i;
                     }

                     throw new SerializationException("Failed to save/update media data", e);
                  }
               }
            }
         }

         try {
            ad.writeFields(writer);
         } catch (IOException e) {
            for(int i = 0; i < savedItems.size(); ++i) {
               updateMediaData((String)savedItems.elementAt(i), -1);
            }

            throw new SerializationException("Failed to serialize adverisement", e);
         }

         long adSize = (long)writer.buffer.toByteArray().length;

         String hash;
         try {
            hash = TextUtils.sha1Hex(ad.getId());
         } catch (Exception e) {
            return;
         }

         // When overwriting, only the growth counts against the limit. For example, a new size of
         // 900 and an old file of 600 give 300. A shrinking ad gives a negative value, which
         // passes the check.
         long oldSize = fileSize(hash, adsPath);
         if(oldSize > 0L) {
            adSize -= oldSize;
         }

         if(getDirectorySize() + adSize > getMaxSize()) {
            evictToSize(getMaxSize() - adSize);
            // If eviction cannot free enough room, the new references are released and the ad is
            // not saved, with no error.
            if(getDirectorySize() + adSize > getMaxSize()) {
               for(int i = 0; i < savedItems.size(); ++i) {
                  updateMediaData((String)savedItems.elementAt(i), -1);
               }

               return;
            }
         }

         try {
            hash = TextUtils.sha1Hex(ad.getId());
            conn = openConnection(rootPath + adsPath + hash, Connector.READ_WRITE, 10);
            if(!conn.exists()) {
               conn.create();
            }

            out = conn.openOutputStream();
            out.write(writer.buffer.toByteArray());
            // Replacing an existing ad also saves an AdDeletedMessage report with code 2 for its
            // id and guid.
            if(update) {
               saveReport(new AdDeletedMessage(ad.getId(), ad.getGuid(), 2));
            }
         } catch (Exception e) {
            // On a write failure the ad file is removed, even one that held an earlier version,
            // and the new media references are released.
            if(conn != null && conn.exists()) {
               try {
                  conn.delete();
               } catch (IOException e1) {
                  ;
               }
            }

            int i = 0;

            while(i < savedItems.size()) {
               updateMediaData((String)savedItems.elementAt(i), -1);
               ++i;
            }

            throw new SerializationException("Failed to save ad", e);
         } finally {
            try {
               writer.close();
            } catch (IOException e) {
               ;
            }

            if(out != null) {
               try {
                  out.close();
               } catch (IOException e) {
                  ;
               }
            }

            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

      }
   }

   /**
    * Returns the media file name, which is the SHA-1 hex of the URI, or null when the cache is
    * disabled. Every failure surfaces as SerializationException.
    */
   private static synchronized String saveMediaData(ContentResponse data) {
      if(disabled) {
         return null;
      } else {
         FileConnection conn = null;
         DataWriter writer = new DataWriter();
         OutputStream out = null;
         boolean update = false;
         String hash = null;

         try {
            update = hasMedia(data.getUri());
            String fileName = TextUtils.sha1Hex(data.getUri());
            data.writeFields(writer);
            long sizeDelta;
            if(update) {
               ContentResponse oldData = loadMediaData(fileName);
               if(oldData == null) {
                  throw new SerializationException("Failed to load old data");
               }

               // For an existing record, the stored counter is copied into the new data so
               // rewriting the content does not reset its references.
               data.setSize(oldData.getSize());
               // The delta is the new serialized length minus the current file length. For
               // example, 1200 new bytes over a 1000-byte file give 200.
               sizeDelta = (long)writer.buffer.size() - fileSize(fileName, mediaPath);
            } else {
               sizeDelta = (long)writer.buffer.size();
            }

            // Only growth triggers eviction. If the tree still exceeds maxSize minus the delta
            // afterwards, the save is refused.
            if(sizeDelta > 0L && getDirectorySize() + sizeDelta > getMaxSize()) {
               evictToSize(getMaxSize() - sizeDelta);
               if(getDirectorySize() > getMaxSize() - sizeDelta) {
                  throw new SerializationException("Not enough room to save media data");
               }
            }

            hash = fileName;
            // The old file is deleted and created again below, so the new bytes make up the entire
            // file.
            if(update) {
               deleteMediaData(data.getUri());
            }

            conn = openConnection(rootPath + mediaPath + fileName, Connector.READ_WRITE, 10);
            if(!conn.exists()) {
               conn.create();
            }

            out = conn.openOutputStream();
            out.write(writer.buffer.toByteArray());
         } catch (Exception e) {
            // Only a file created by this call is removed on failure. On an update the old file
            // was already deleted above.
            if(conn != null && conn.exists() && !update) {
               try {
                  conn.delete();
               } catch (IOException e1) {
                  ;
               }
            }

            // SerializationExceptions raised above are rethrown as they are, so their messages
            // survive.
            if(e instanceof SerializationException) {
               throw (SerializationException)e;
            }

            throw new SerializationException("Failed to save media data", e);
         } finally {
            try {
               writer.close();
            } catch (IOException e) {
               ;
            }

            if(out != null) {
               try {
                  out.close();
               } catch (IOException e) {
                  ;
               }
            }

            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         return hash;
      }
   }

   /**
    * Adds sizeUpdate to the record's counter and rewrites the record. Example: a counter of 1 with
    * -1 gives 0, so the file is deleted and the record is still returned. It throws if the record
    * cannot be loaded, and returns null when disabled or when the rewrite fails.
    */
   public static synchronized ContentResponse updateMediaData(String name, int sizeUpdate) {
      if(disabled) {
         return null;
      } else {
         FileConnection conn = null;
         OutputStream out = null;
         DataWriter writer = null;
         ContentResponse data = null;
         data = loadMediaData(name);
         if(data == null) {
            throw new SerializationException("Failed to load image");
         } else {
            data.increaseSize(sizeUpdate);
            if(data.getSize() <= 0) {
               deleteMediaData(name);
            } else {
               writer = new DataWriter();

               try {
                  String hash = TextUtils.sha1Hex(name);
                  // The record is rewritten in place through a WRITE-mode stream over the existing
                  // file.
                  conn = openConnection(rootPath + mediaPath + hash, Connector.WRITE, 10);
                  out = conn.openOutputStream();
                  data.writeFields(writer);
                  out.write(writer.buffer.toByteArray());
               } catch (Exception e) {
                  // A write failure is reported as a null return rather than an exception.
                  data = null;
               } finally {
                  try {
                     writer.close();
                  } catch (IOException e) {
                     ;
                  }

                  if(out != null) {
                     try {
                        out.close();
                     } catch (IOException e) {
                        ;
                     }
                  }

                  if(conn != null) {
                     try {
                        conn.close();
                     } catch (IOException e) {
                        ;
                     }
                  }

               }
            }

            return data;
         }
      }
   }

   private static synchronized void touchAd(Advertisement ad, Date lastAccess) {
      if(disabled) {
         return;
      }

      FileConnection conn = null;
      DataWriter writer = new DataWriter();
      OutputStream out = null;

      // Touching an ad that is not cached is an error rather than creating a new file.
      if(!hasAd(ad.getId())) {
         throw new SerializationException("Ad is not in cache");
      }

      try {
         // The caller's ad object receives the new last-access time as well.
         ad.setLastAccess(lastAccess);
         ad.writeFields(writer);
         String hash = TextUtils.sha1Hex(ad.getId());
         conn = openConnection(rootPath + adsPath + hash, Connector.READ_WRITE, 10);
         out = conn.openOutputStream();
         out.write(writer.buffer.toByteArray());
      } catch (Exception e) {
         throw new SerializationException("Failed to save ad", e);
      } finally {
         try {
            writer.close();
         } catch (IOException e) {
            ;
         }

         if(out != null) {
            try {
               out.close();
            } catch (IOException e) {
               ;
            }
         }

         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

   }

   private static synchronized boolean evictOldestAd() {
      FileConnection conn = null;
      Advertisement ad = null;
      String oldestAdName = null;
      // Zero means no candidate yet. For example, with access times 500, 300 and 800 the ad at 300
      // is chosen.
      long lastAccess = 0L;
      boolean retVal = false;
      Enumeration adFiles;
      if(disabled) {
         return retVal;
      } else {
         try {
            conn = openConnection(rootPath + adsPath, Connector.READ, 10);
            adFiles = listFiles(conn, (String)null, 10);
         } catch (Exception e) {
            retVal = false;
            return retVal;
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(adFiles.hasMoreElements()) {
            try {
               String name = (String)adFiles.nextElement();
               // Unreadable ad files are skipped by the catch, so one bad file does not stop the
               // scan.
               ad = readAd(conn = openConnection(rootPath + adsPath + name, Connector.READ, 10));
               if(ad != null && (lastAccess == 0L || lastAccess > ad.getLastAccess().getTime())) {
                  lastAccess = ad.getLastAccess().getTime();
                  oldestAdName = ad.getId();
               }
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }

         try {
            if(oldestAdName == null) {
               retVal = false;
               return retVal;
            } else {
               // The oldest ad is removed through deleteAd with a report and code 1, which also
               // releases its media references. Returning true tells evictToSize that space may
               // have been freed, and false stops its loop.
               deleteAd(oldestAdName, true, 1);
               retVal = true;
               return retVal;
            }
         } catch (Exception e) {
            retVal = false;
            return retVal;
         }
      }
   }

   private static synchronized long getDirectorySize() {
      long size = 0L;
      FileConnection conn = null;

      try {
         conn = openConnection(rootPath, Connector.READ, 10);
         // directorySize(true) includes subdirectories, so ads, media, reports and the size file
         // all count against the single limit.
         size = conn.directorySize(true);
      } catch (Exception e) {
         throw new SerializationException("Failed to read directory size", e);
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      return size;
   }

   private static synchronized void evictToSize(long availableSpace) {
      boolean evicted = true;
      // A negative target, as when one item alone exceeds maxSize, is clamped to zero. Eviction
      // then continues until no ad is left to remove.
      if(availableSpace < 0L) {
         availableSpace = 0L;
      }

      // Evicts the least recently used ads until the cache fits or nothing more can be evicted
      do {
         if(getDirectorySize() <= availableSpace || !evicted) {
            return;
         }

         evicted = evictOldestAd();
      } while(true);
   }

   /**
    * Returns null when the cache is disabled, when there is no connection or file, or when reading
    * or parsing fails. A parsed element that is not an Advertisement fails the cast and also
    * becomes null.
    */
   private static synchronized Advertisement readAd(FileConnection adFile) {
      if(!disabled && adFile != null && adFile.exists()) {
         DataReader reader = null;
         InputStream in = null;
         ByteArrayOutputStream data = new ByteArrayOutputStream();

         Advertisement ad;
         try {
            byte[] buffer = new byte[256];
            in = adFile.openInputStream();

            int bytesRead;
            // The file is read in 256-byte chunks into a growing buffer before ElementFactory
            // parses the whole byte array.
            while((bytesRead = in.read(buffer, 0, 256)) > 0) {
               data.write(buffer, 0, bytesRead);
            }

            byte[] bytes = data.toByteArray();
            reader = new DataReader(bytes);
            return (Advertisement)ElementFactory.create(reader);
         } catch (Exception e) {
            ad = null;
         } finally {
            try {
               data.close();
               data = null;
            } catch (IOException e) {
               ;
            }

            if(in != null) {
               try {
                  in.close();
                  in = null;
               } catch (IOException e) {
                  ;
               }
            }

            if(reader != null) {
               try {
                  reader.close();
                  reader = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         return ad;
      } else {
         return null;
      }
   }

   public static synchronized ContentResponse loadMediaData(String uri) {
      if(!disabled && uri != null) {
         FileConnection conn = null;
         InputStream in = null;
         ContentResponse data = null;
         DataReader reader = null;
         String hash = null;

         try {
            // Media files are looked up by the hex SHA-1 of the name passed in.
            hash = TextUtils.sha1Hex(uri);
         } catch (Exception e) {
            data = null;
            return data;
         }

         try {
            conn = openConnection(rootPath + mediaPath + hash, Connector.READ, 10);
            // A missing file gives null without an exception.
            if(!conn.exists()) {
               return data;
            }

            in = conn.openInputStream();
            int bytesRead = 0;
            byte[] chunk = new byte[1024];

            byte[] bytes;
            byte[] buffer;
            // Each read allocates an array of the combined length and copies both parts into it.
            // For example, 2500 bytes read as 1024, 1024 and 452 give arrays of 1024, 2048 and
            // 2500.
            for(bytes = new byte[0]; (bytesRead = in.read(chunk, 0, chunk.length)) > 0; bytes = buffer) {
               buffer = new byte[bytes.length + bytesRead];
               System.arraycopy(bytes, 0, buffer, 0, bytes.length);
               System.arraycopy(chunk, 0, buffer, bytes.length, bytesRead);
            }

            reader = new DataReader(bytes);
            data = (ContentResponse)ElementFactory.create(reader);
         } catch (Exception e) {
            data = null;
            return data;
         } finally {
            if(in != null) {
               try {
                  in.close();
                  in = null;
               } catch (IOException e) {
                  ;
               }
            }

            if(reader != null) {
               try {
                  reader.close();
                  reader = null;
               } catch (IOException e) {
                  ;
               }
            }

            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         return data;
      } else {
         return null;
      }
   }

   /**
    * Scores every cached ad against the request and keeps the matches sorted. It then returns at
    * most getMaxCount of the best, loaded with touch and the active check.
    */
   public static synchronized Vector selectAds(AdFetchRequest request) {
      Vector adAndScore = new Vector();
      Vector ads = new Vector();
      FileConnection conn = null;
      Advertisement ad = null;
      Enumeration adFiles = null;
      int adCount = request.getMaxCount();

      try {
         conn = openConnection(rootPath + adsPath, Connector.READ, 10);
         // There is no catch here, so a failure to list the ads directory propagates unchecked to
         // the caller.
         adFiles = listFiles(conn, (String)null, 10);
      } finally {
         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      nextAd:
      while(adFiles.hasMoreElements()) {
         try {
            String name = (String)adFiles.nextElement();
            ad = readAd(conn = openConnection(rootPath + adsPath + name, Connector.READ, 10));
         } catch (Exception e) {
            continue;
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         if(ad != null) {
            try {
               // The base score is the time in milliseconds since last access. An ad last used
               // 10000 ms ago starts at 10000, so ads unused for longer rank higher before the
               // factors below.
               float score = (float)(System.currentTimeMillis() - ad.getLastAccess().getTime());
               boolean match = false;

               if(request.getAdSpot() instanceof Spot) {
                  // For a Spot request, the first type-32 list containing the spot id decides. A
                  // positive volume scales the score, for example 10000 by 0.5 to 5000. A
                  // non-positive volume, or no list containing the id, rejects the ad.
                  Vector spotWeights = ad.getExtrasByType(32);
                  Enumeration weightEnum = spotWeights.elements();

                  while(weightEnum.hasMoreElements()) {
                     WeightedIdList weights = (WeightedIdList)weightEnum.nextElement();
                     if(weights.containsId(((Spot)request.getAdSpot()).getSpotId())) {
                        if(weights.getVolume() > 0.0F) {
                           score *= weights.getVolume();
                           match = true;
                        }
                        break;
                     }
                  }

                  if(!match) {
                     continue;
                  }
               } else {
                  AdCollection collection = (AdCollection)request.getAdSpot();
                  boolean matched = false;
                  boolean hasLimit = false;
                  boolean widthFound = false;
                  int maxLength = -1;
                  int minWidth = 0;
                  int minHeight = 0;
                  boolean heightFound = false;
                  boolean coverageFound = false;
                  // The first type-6 item in the collection gives the maximum text length. The
                  // first type-5 item gives the width and height bounds used below.
                  Enumeration sizes = collection.getItemsByType(6);
                  if(sizes.hasMoreElements()) {
                     hasLimit = true;
                     TextInputConstraint constraint = (TextInputConstraint)sizes.nextElement();
                     maxLength = constraint.getMaxLength();
                  }

                  sizes = collection.getItemsByType(5);
                  if(sizes.hasMoreElements()) {
                     widthFound = true;
                     ImageSize size = (ImageSize)sizes.nextElement();
                     minWidth = size.getWidth();
                     minHeight = size.getHeight();
                  }

                  Vector items;
                  // With a positive length limit, any type-12 item whose label fits sets
                  // heightFound. Without a positive limit, any type-12 item sets it.
                  if((items = ad.getItemsByType(12)).size() > 0) {
                     if(maxLength > 0) {
                        Vector texts = ad.getItemsByType(12);

                        for(int j = 0; j < texts.size(); ++j) {
                           TextCreative text = (TextCreative)texts.elementAt(j);
                           if(maxLength >= text.getLabel().length()) {
                              heightFound = true;
                              break;
                           }
                        }
                     } else {
                        heightFound = true;
                     }
                  }

                  if(ad.getDataNames().size() > 0) {
                     // An ad that has media is reloaded with its media attached and with the
                     // active check. A null result, for an inactive or unreadable ad, skips it.
                     if((ad = loadAd(ad.getId(), false, true)) == null) {
                        continue;
                     }

                     items = ad.getItemsByType(11);

                     for(int j = 0; j < items.size(); ++j) {
                        ImageContent content = (ImageContent)items.elementAt(j);
                        Image image = content.getImage();
                        // An image fits when both of its sides are within the bounds. The first
                        // fitting image scales the score by (w + h) / (minWidth + minHeight). For
                        // example, a 100x50 image in 200x100 bounds gives 150/300 = 0.5.
                        if(minWidth >= image.getWidth() && minHeight >= image.getHeight()) {
                           coverageFound = true;
                           score *= (float)(image.getWidth() + image.getHeight()) / (float)(minWidth + minHeight);
                           break;
                        }
                     }
                  }

                  // When a length limit exists, ads with no fitting text item are rejected,
                  // including ads with no text at all.
                  if(hasLimit && !heightFound) {
                     continue;
                  }

                  // When size bounds exist, ads with no fitting image are rejected, including ads
                  // without media.
                  if(widthFound && !coverageFound) {
                     continue;
                  }

                  // Ads with type-34 records must match a type-7 publisher from the request. For
                  // each publisher, the first matching record decides: a positive volume scales
                  // the score and accepts the ad, and a non-positive volume rejects it at once. If
                  // the request names no publishers, matched stays true and the ad is kept.
                  if((items = ad.getExtrasByType(34)).size() > 0) {
                     Enumeration publisherEnum = collection.getItemsByType(7);
                     matched = true;

                     while(true) {
                        if(!publisherEnum.hasMoreElements()) {
                           break;
                        }

                        matched = false;
                        Publisher pub = (Publisher)publisherEnum.nextElement();
                        Enumeration pubs = items.elements();

                        while(pubs.hasMoreElements()) {
                           PublicationRecord record = (PublicationRecord)pubs.nextElement();
                           if(record.matches(pub)) {
                              if(record.getVolume() > 0.0F) {
                                 score *= record.getVolume();
                                 matched = true;
                              } else {
                                 continue nextAd;
                              }
                              break;
                           }
                        }

                        if(matched) {
                           break;
                        }
                     }

                     if(!matched) {
                        continue;
                     }
                  }

                  // Channel rules follow the same logic as the publisher records, using type-33
                  // extras on the ad and type-8 name lists in the request.
                  if((items = ad.getExtrasByType(33)).size() > 0) {
                     Enumeration channelEnum = collection.getItemsByType(8);
                     matched = true;

                     while(true) {
                        if(!channelEnum.hasMoreElements()) {
                           break;
                        }

                        matched = false;
                        ChannelNameList channels = (ChannelNameList)channelEnum.nextElement();
                        Enumeration rules = items.elements();

                        while(rules.hasMoreElements()) {
                           WildcardNameRule rule = (WildcardNameRule)rules.nextElement();
                           if(rule.matches(channels)) {
                              if(rule.getVolume() > 0.0F) {
                                 score *= rule.getVolume();
                                 matched = true;
                              } else {
                                 continue nextAd;
                              }
                              break;
                           }
                        }

                        if(matched) {
                           break;
                        }
                     }

                     if(!matched) {
                        continue;
                     }
                  }
               }

               // Keeps the ads ordered by descending score
               int pos = 0;

               // pos becomes the first index holding a smaller score, so ties keep their earlier
               // insertion first. For example, with scores [9, 5, 5] a new 5 goes to index 3.
               while(pos < ads.size()) {
                  float existing;
                  if((existing = ((Float)adAndScore.elementAt(pos)).floatValue()) < score) {
                     break;
                  }

                  ++pos;
               }

               ads.insertElementAt(ad.getId(), pos);
               adAndScore.insertElementAt(new Float(score), pos);
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }
      }

      Vector result = new Vector();

      // The top ids are reloaded with touch, which updates their last access. An id that fails the
      // active check is skipped without taking the next one, so the result can hold fewer than
      // adCount ads.
      for(int i = 0; i < adCount && i < ads.size(); ++i) {
         if((ad = loadAd((String)ads.elementAt(i), true, true)) != null) {
            result.addElement(ad);
         }
      }

      return result;
   }

   public static synchronized void clearAll() {
      if(!disabled) {
         FileConnection conn = null;
         Vector names = null;
         Enumeration adFiles = null;

         try {
            conn = openConnection(rootPath + adsPath, Connector.READ, 10);
            adFiles = listFiles(conn, (String)null, 10);
            // All names are copied into a Vector before any file is deleted.
            names = new Vector();

            while(adFiles.hasMoreElements()) {
               names.addElement(adFiles.nextElement());
            }
         } catch (Throwable e) {
            throw new SerializationException("Failed to read ads dir");
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(names.size() > 0) {
            try {
               String name = (String)names.elementAt(0);
               Advertisement ad = readAd(conn = openConnection(rootPath + adsPath + name, Connector.READ_WRITE, 10));
               // Each ad gets an AdDeletedMessage report with code 3 before its file is deleted.
               // Media counters are not updated because the whole media directory is emptied
               // below.
               saveReport(new AdDeletedMessage(ad.getId(), ad.getGuid(), 3));
               conn.delete();
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

               // The head name is removed in finally, so a failing file is dropped from the list
               // and the loop still ends.
               names.removeElementAt(0);
            }
         }

         try {
            conn = openConnection(rootPath + mediaPath, Connector.READ, 10);
            adFiles = listFiles(conn, (String)null, 10);
         } catch (Exception e) {
            throw new SerializationException("Failed to read media dir", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         // Every media file is deleted whatever its counter holds, and individual failures are
         // ignored.
         while(adFiles.hasMoreElements()) {
            String name;
            try {
               name = (String)adFiles.nextElement();
               conn = openConnection(rootPath + mediaPath + name, Connector.READ_WRITE, 10);
               conn.delete();
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }

      }
   }

   public static synchronized void clearReports(String token) {
      if(!reportsDisabled) {
         FileConnection conn = null;
         Enumeration reports = null;

         try {
            conn = openConnection(rootPath + reportsPath, Connector.READ_WRITE, 10);
            // A null token selects every report file, pending ones included. A token selects only
            // names of the form token + "===" + anything.
            if(token == null) {
               reports = listFiles(conn, (String)null, 10);
            } else {
               reports = listFiles(conn, token + "===" + "*", 10);
            }
         } catch (Exception e) {
            throw new SerializationException("Failed to read reports dir", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(reports.hasMoreElements()) {
            try {
               String name = (String)reports.nextElement();
               conn = openConnection(rootPath + reportsPath + name, Connector.READ_WRITE, 10);
               conn.delete();
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }

      }
   }

   public static synchronized void markReportsSent(String token) {
      if(!reportsDisabled) {
         FileConnection conn = null;
         Enumeration reports = null;

         try {
            conn = openConnection(rootPath + reportsPath, Connector.READ_WRITE, 10);
            String pattern = null;
            if(token != null) {
               // With a token, only files tagged with that token are listed. With null, every file
               // is listed and the pending ones are filtered below.
               pattern = token + "===" + "*";
            }

            reports = listFiles(conn, pattern, 10);
         } catch (Exception e) {
            throw new SerializationException("Failed to read reports dir", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(reports.hasMoreElements()) {
            try {
               String name = (String)reports.nextElement();
               conn = openConnection(rootPath + reportsPath + name, Connector.READ_WRITE, 10);
               boolean rename = true;
               if(token == null) {
                  rename = !name.startsWith("===");
               }

               if(rename) {
                  // The token prefix is cut off, returning the file to its pending name. For
                  // example, "t1===1700" becomes "===1700". A name with no "===" makes substring
                  // throw, and the catch skips it.
                  conn.rename(name.substring(name.indexOf("===")));
               }
            } catch (Exception e) {
               ;
            } finally {
               if(conn != null) {
                  try {
                     conn.close();
                     conn = null;
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }

      }
   }

   /**
    * Returns the byte length of the file at rootPath + path + name. It returns 0 for a null
    * argument or a missing file and throws for any other failure.
    */
   private static synchronized long fileSize(String name, String path) {
      FileConnection conn = null;
      long size = 0L;
      if(name != null && path != null) {
         try {
            conn = openConnection(rootPath + path + name, Connector.READ, 10);
            if(!conn.exists()) {
               return 0L;
            }

            size = conn.fileSize();
         } catch (Exception e) {
            throw new SerializationException("Failed to open file: " + name, e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         return size;
      } else {
         return 0L;
      }
   }

   private static synchronized boolean hasAd(String id) {
      if(!disabled && id != null) {
         FileConnection conn = null;
         String hash = null;
         Enumeration adFiles = null;

         try {
            hash = TextUtils.sha1Hex(id);
            conn = openConnection(rootPath + adsPath, Connector.READ, 10);
            // Presence is decided by listing the ads directory and comparing each name with the
            // hash. A listing failure throws rather than returning false.
            adFiles = conn.list();
         } catch (Exception e) {
            throw new SerializationException("Failed read ad directory", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(adFiles.hasMoreElements()) {
            String name = (String)adFiles.nextElement();
            if(name.equals(hash)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public static synchronized boolean hasMedia(String uri) {
      if(!disabled && uri != null) {
         FileConnection conn = null;
         String hash = null;
         Enumeration adFiles = null;

         try {
            hash = TextUtils.sha1Hex(uri);
            conn = openConnection(rootPath + mediaPath, Connector.READ, 10);
            // Like hasAd, but over the media directory, keyed by the SHA-1 hex of the URI.
            adFiles = conn.list();
         } catch (Exception e) {
            throw new SerializationException("Failed to read ad directory", e);
         } finally {
            if(conn != null) {
               try {
                  conn.close();
                  conn = null;
               } catch (IOException e) {
                  ;
               }
            }

         }

         while(adFiles.hasMoreElements()) {
            String name = (String)adFiles.nextElement();
            if(name.equals(hash)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Unlike readAd, it never returns null. A missing result and every read or parse failure become
    * SerializationException, and loadReports deletes the file when it sees one.
    */
   private static synchronized NamedItem readReport(FileConnection stream) {
      if(reportsDisabled) {
         throw new SerializationException("Report cache disabled");
      } else {
         InputStream in = null;
         DataReader reader = null;

         try {
            byte[] data = new byte[0];
            byte[] buffer = new byte[2048];
            int bytesRead = 0;
            in = stream.openInputStream();

            // The file is read in 2048-byte chunks, and each read copies the data into a newly
            // allocated array of the combined length.
            while((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
               byte[] bytes = new byte[data.length + bytesRead];
               System.arraycopy(data, 0, bytes, 0, data.length);
               System.arraycopy(buffer, 0, bytes, data.length, bytesRead);
               data = bytes;
            }

            reader = new DataReader(data);
            NamedItem report;
            if((report = (NamedItem)ElementFactory.create(reader)) == null) {
               throw new SerializationException("Loading report failed");
            }

            return report;
         } catch (Exception e) {
            throw new SerializationException("Loading report failed", e);
         } finally {
            if(reader != null) {
               try {
                  reader.close();
                  reader = null;
               } catch (IOException e) {
                  ;
               }
            }

            if(in != null) {
               try {
                  in.close();
                  in = null;
               } catch (IOException e) {
                  ;
               }
            }

         }
      }
   }

   public static synchronized FileConnection openConnection(String url, int mode, int max) {
      FileConnection fc = null;
      int attempts = 0;

      // Retries Connector.open on IOException. The eleventh consecutive failure is rethrown
      // unchecked through sneakyThrow. Other exceptions, such as a failed cast, are not caught
      // here.
      while(fc == null) {
         try {
            fc = (FileConnection)Connector.open(url, mode);
         } catch (IOException e) {
            if(attempts >= 10) {
               throw sneakyThrow(e);
            }
         }

         ++attempts;
      }

      return fc;
   }

   private static synchronized Enumeration listFiles(FileConnection fc, String pattern, int max) {
      Enumeration result = null;

      int attempts = 0;

      // Listing is retried on IOException, and after max further failed attempts the exception is
      // rethrown unchecked. The connection is then closed, so callers receive only the enumeration.
      while(result == null) {
         try {
            if(pattern == null) {
               result = fc.list();
            } else {
               result = fc.list(pattern, false);
            }
         } catch (IOException e) {
            if(attempts >= max) {
               throw sneakyThrow(e);
            }
         }

         ++attempts;
      }

      // The connection passed in is closed here, so the caller's own close in its finally block
      // acts on a connection that is already closed.
      if(fc != null) {
         try {
            fc.close();
            fc = null;
         } catch (IOException e) {
            ;
         }
      }

      return result;
   }

   private static synchronized long readMaxSize() {
      FileConnection conn = null;
      InputStream in = null;
      DataInputStream din = null;

      long size;
      try {
         conn = openConnection(rootPath + sizeFileName, Connector.READ, 10);
         if(conn.exists()) {
            in = conn.openInputStream();
            din = new DataInputStream(in);
            // readLong needs eight bytes, and a shorter file throws EOFException, which is
            // rethrown below.
            long max = din.readLong();
            return max;
         }

         // Without a size file the limit is the default 153600.
         size = 153600L;
      } catch (Throwable e) {
         // Failures are rethrown unchecked, and initialize catches them and keeps the current
         // maxSize.
         throw sneakyThrow(e);
      } finally {
         if(din != null) {
            try {
               din.close();
            } catch (IOException e) {
               ;
            }
         }

         if(in != null) {
            try {
               in.close();
               in = null;
            } catch (IOException e) {
               ;
            }
         }

         if(conn != null) {
            try {
               conn.close();
               conn = null;
            } catch (IOException e) {
               ;
            }
         }

      }

      return size;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked, so the original throwable is thrown as it is. The RuntimeException
      // return type lets callers write "throw sneakyThrow(e)" so the compiler sees that the path
      // ends.
      throw (T)thrown;
   }
}
