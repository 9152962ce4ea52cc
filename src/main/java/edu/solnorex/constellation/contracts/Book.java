/*
 * Describes one bookshelf book read from JSON, along with fields that have no JSON name: the
 * downloaded flag, where its archive is saved, and sync times. Identity rests on bookCode alone,
 * so equals and hashCode treat two Book objects with the same code as the same book, whatever
 * their other fields hold. The file helpers derive the zipped archive path from savedAs and report
 * its size only while the book is marked downloaded. They also look for an unzipped folder named
 * after bookCode beside it.
 */
package edu.solnorex.constellation.contracts;

import java.io.File;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Book implements Serializable {
  private static final long serialVersionUID = -3101134381159868933L;
  
  public static final String BookExtra = "Book";
  public static final String BooksExtra = "Books";
  
  private boolean hasDiagnostics;
  private boolean isDownloaded;
  private double versionNumber;
  private long annotationSyncTime;
  private long publicationVersion;
  private long bookId;
  private long diagnosticsSyncTime;
  private File savedAs;
  private String author;
  private String bookCode;
  private String description;
  private String imageLink;
  private String mobileBookDownloadLink;
  private String shortCode;
  private String title;

  public String getAuthor() {
    return author;
  }
  @JsonProperty(value = "Author")
  public void setAuthor(String author) {
    this.author = author;
  }

  public String getBookCode() {
    return bookCode;
  }
  @JsonProperty(value = "BookCode")
  public void setBookCode(String bookCode) {
    this.bookCode = bookCode;
  }

  public long getBookId() {
    return this.bookId;
  }
  @JsonProperty(value = "Id")
  public void setBookId(long bookId) {
    this.bookId = bookId;
  }

  public String getDescription(){
    return this.description;
  }
  @JsonProperty(value = "Description")
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Example: bookCode ABC gives ABC.zip. A null bookCode gives null.zip, since string
   * concatenation turns null into "null".
   */
  public String getLocalArchiveFilename() {
    return bookCode + ".zip";
  }

  public String getUnzippedLocalArchiveFilename() {
    return bookCode;
  }

  public String getImageLink(){
    return imageLink;
  }
  @JsonProperty(value = "ImageLink")
  public void setImageLink(String url) {
    imageLink = url;
  }

  public String getMobileBookDownloadLink(){
    return mobileBookDownloadLink;
  }
  @JsonProperty(value = "MobileBookDownloadLink")
  public void setMobileBookDownloadLink(String url) {
    mobileBookDownloadLink = url;
  }

  public String getShortCode(){
    return this.shortCode;
  }
  @JsonProperty(value = "ShortCode")
  public void setShortCode(String shortCode) {
    this.shortCode = shortCode;
  }

  public String getTitle(){
    return this.title;
  }
  @JsonProperty(value = "Title")
  public void setTitle(String title) {
    this.title = title;
  }

  public double getVersionNumber() {
    return this.versionNumber;
  }
  @JsonProperty(value = "VersionNumber")
  public void setVersionNumber(double versionNumber) {
    this.versionNumber = versionNumber;
  }

  public long getPublicationVersion() {
    return this.publicationVersion;
  }
  @JsonProperty(value = "PublicationVersion")
  public void setPublicationVersion(long publicationVersion) {
    this.publicationVersion = publicationVersion;
  }

  public boolean isDownloaded() {
    return this.isDownloaded;
  }

  public void setDownloaded(boolean isDownloaded) {
    this.isDownloaded = isDownloaded;
  }

  public long getAnnotationSyncTime() {
    return this.annotationSyncTime;
  }

  public void setAnnotationSyncTime(long annotationSync) {
    this.annotationSyncTime = annotationSync;
  }

  public long getDiagnosticsSyncTime() {
    return this.diagnosticsSyncTime;
  }

  public void setDiagnosticsSyncTime(long diagnosticSync) {
    this.diagnosticsSyncTime = diagnosticSync;
  }

  public File getSavedAs() {
    return savedAs;
  }

  public File getZippedSavedAs() {
    File zipped = getSavedAs();
    // The test is whether ".zip" occurs anywhere in the absolute path, not only at its end. For
    // example, /data/ABC becomes /data/ABC.zip, while /data/x.zip.d/ABC is returned unchanged. A
    // null savedAs returns null.
    if (zipped != null && !getSavedAs().getAbsolutePath().contains(".zip")) {
      zipped = new File (getSavedAs().getAbsolutePath() + ".zip");
    }
    return zipped;
  }

  public void setSavedAs(File savedAs) {
    this.savedAs = savedAs;
  }

  public void setHasDiagnostics(boolean hasDiagnostics) {
    this.hasDiagnostics = hasDiagnostics;
  }

  public boolean hasDiagnostics() {
    return this.hasDiagnostics;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only bookCode, matching equals; a null code hashes to 31.
    result = prime * result + ((bookCode == null) ? 0 : bookCode.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Compares exact classes, so an instance of a subclass never equals a plain Book.
    if (getClass() != obj.getClass())
      return false;
    Book other = (Book) obj;
    if (bookCode == null) {
      if (other.bookCode != null)
        return false;
    } else if (!bookCode.equals(other.bookCode))
      return false;
    return true;
  }

  public long getDiskSizeBytes() {
    long bytesUsed = 0;
    File zipped = getZippedSavedAs();
    // Returns 0 unless the book is marked downloaded and the zipped path exists as a regular file.
    // A missing archive, or a copy that exists only unzipped, counts as 0 bytes.
    if (isDownloaded() && zipped != null && zipped.exists() && zipped.isFile()) {
      bytesUsed = zipped.length();
    }
    return bytesUsed;
  }

  public float getDiskSizeMB() {
    // Divides by 1,048,576 in double before narrowing to float; for example, 3,145,728 bytes gives
    // 3.0.
    return (float)((double)getDiskSizeBytes() / (1024 * 1024));
  }

  public boolean isUnzipped() {
    // Starts true, so a book with no savedAs reports itself unzipped. Otherwise it needs a
    // directory named bookCode in savedAs's parent folder, for example /data/ABC for savedAs
    // /data/ABC.zip.
    boolean isUnzipped = true;
    if (getSavedAs() != null) {
      File unzippedDir = new File(getSavedAs().getParent() + "/" + this.getUnzippedLocalArchiveFilename());
      if (!unzippedDir.exists() || !unzippedDir.isDirectory()) {
        isUnzipped = false;
      }
    }
    return isUnzipped;
  }
}
