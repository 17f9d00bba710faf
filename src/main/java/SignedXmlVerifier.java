/*
 * Checks the signature of a downloaded XML document. getVerifiedStream copies the input to a
 * temporary file, loads it into memory, records byte offsets of the Signature, SignedInfo and
 * KeyInfo elements, then SAX-parses from the Signature onward while sendWithParams collects the
 * two digests, the signature value and any key modulus. verify reads those fields, so it must
 * follow getVerifiedStream. It checks each collected value as a SHA1withRSA signature over its
 * byte range using the stored or bundled public key.
 */
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class SignedXmlVerifier implements QueryRequest {

  /**
   * Full bytes of the received file; getVerifiedStream exposes only the part before the Signature
   * element.
   */
  private byte[] document;

  private byte[] publicKey = null;

  private String tempPath;

  /**
   * Set by a Reference tag and consumed by the next DigestValue, which it routes to one of the two
   * digest fields.
   */
  private String referenceUri = null;

  private byte[] ncdDigest = null;

  private byte[] keyInfoDigest = null;

  /**
   * Position just after the first '>', so the opening tag lies outside the signed body range.
   */
  private int bodyStart = 0;

  /**
   * Start offsets point at an element's '<' and end offsets just past the '>' of its closing tag,
   * so each pair spans the whole element; with no Signature tag this stays 0.
   */
  private int signatureOffset = 0;

  private int signedInfoOffset = 0;

  private int signedInfoEnd = 0;

  private int keyInfoOffset = 0;

  private int keyInfoEnd = 0;

  private byte[] modulus = null;

  private byte[] signatureValue = null;

  public SignedXmlVerifier() {
    // "temp.pre" in the application directory, as a file URL.
    tempPath = FileUtils.toUrl(new StringBuffer().append(FileUtils.getAppDirPath())
        .append("temp.pre").toString());
  }

  public final InputStream getVerifiedStream(InputStream stream) {
    // Returns null when the copy fails or the file could not be read back.
    if (!copyToTempFile(stream)) return null;
    parseSignedDocument();
    if (document == null) return null;
    int displayLength = document.length;
    // A 1000-byte document whose Signature starts at 800 yields bytes 0 to 799.
    if (signatureOffset > 0) displayLength = signatureOffset;
    return new ByteArrayInputStream(document, 0, displayLength);
  }

  public final boolean verify() {
    // The key is reloaded on each call, from the store or else the bundled resource.
    publicKey = loadKeyBytes();
    if (publicKey == null) return false;
    System.gc();
    if ((ncdDigest == null) || (document == null) || (publicKey == null)) return false;
    // A modulus without a KeyInfo digest is rejected outright.
    if ((modulus != null) && (keyInfoDigest == null)) return false;
    // The signed body runs from bodyStart to the Signature, e.g. 760 bytes when bodyStart is 40
    // and the Signature starts at 800.
    boolean success = verifySignature(publicKey, ncdDigest, document, bodyStart, signatureOffset
        - bodyStart);
    boolean keyInfoValid = false;
    if ((modulus != null) && (keyInfoDigest != null)) {
      keyInfoValid = verifySignature(publicKey, keyInfoDigest, document, keyInfoOffset, keyInfoEnd
          - keyInfoOffset);
    }
    // The SignatureValue is checked against the bytes of the SignedInfo element.
    boolean valid = verifySignature(publicKey, signatureValue, document, signedInfoOffset,
        signedInfoEnd - signedInfoOffset);
    // Acceptance needs the body and SignedInfo checks, plus the KeyInfo check when a modulus and
    // its digest were found.
    boolean accepted = success && valid;
    if ((modulus != null) && (keyInfoDigest != null)) {
      accepted = accepted && keyInfoValid;
      // a verified key info block replaces the stored key
      if (accepted && !storeKey(modulus)) accepted = false;
    }
    return accepted;
  }

  /**
   * Saves the bytes under "CDBKEY", then records their text digest in setting 140 and saves
   * settings; store and argument errors return false, which makes verify reject, and other
   * exceptions reach the caller.
   */
  private static boolean storeKey(byte[] keyBytes) {
    try {
      StoreManager.getInstance().saveBytes("CDBKEY", keyBytes);
      Settings.set((short) 140, getStoredKeyText());
      Settings.save();
      return true;
    } catch (final StoreException _ex) {
      return false;
    } catch (final IllegalArgumentException _ex) {
      return false;
    }
  }

  /**
   * Any exception, including a tag name longer than the 512-byte buffer, ends with false; the
   * temporary file is deleted in every case.
   */
  private boolean parseSignedDocument() {
    ByteArrayInputStream stream = null;
    ProtocolReader reader = null;
    Connection2 connection = null;
    InputStream current = null;
    try {
      connection = ConnectionManager.getInstance().openConnection(tempPath);
      current = connection.openInputStream((byte[]) null);
      document = StreamUtils.readBytes(current);
      connection.close();
      stream = new ByteArrayInputStream(document);
      reader = new ProtocolReader(stream);
      final byte[] buffer = new byte[512];
      int pos = 0;
      int ch = 0;
      do {
        // Skips to the first '>' (code 62) or the end of input.
        pos = reader.read();
        if ((pos == -1) || (pos == 62)) break;
      } while (true);
      bodyStart = reader.getPosition();
      pos = 0;
      while ((ch = reader.read()) != -1) {
        if ((char) ch == '<') {
          int opened = reader.getPosition();
          int index = 0;
          do {
            ch = reader.read();
            // A name ends at a space, '>' or end of input; matching is exact, so SignatureValue or
            // a prefixed ds:Signature doesn't count as Signature.
            if ((ch == 32) || (ch == 62) || (ch == -1)) break;
            buffer[index] = (byte) ch;
            index++;
          } while (true);
          if (index > 0) {
            String tag = new String(buffer, 0, index);
            // When a name repeats, the last occurrence sets the offset.
            if ("Signature".equals(tag)) {
              signatureOffset = opened - 1;
            } else if ("KeyInfo".equals(tag)) {
              keyInfoOffset = opened - 1;
            } else if ("SignedInfo".equals(tag)) {
              signedInfoOffset = opened - 1;
            } else if ("/KeyInfo".equals(tag)) {
              keyInfoEnd = reader.getPosition();
            } else if ("/SignedInfo".equals(tag)) {
              signedInfoEnd = reader.getPosition();
            }
          }
        }
      }
      stream.close();
      reader.close();
      // The SAX pass starts at the Signature, so only its elements reach sendWithParams.
      stream = new ByteArrayInputStream(document, signatureOffset, document.length
          - signatureOffset);
      reader = new ProtocolReader(stream);
      final SaxDocumentParser parser = XmlParserFactory.parseXml(reader, this, null);
      parser.parse();
      return true;
    } catch (final ProtocolException _ex) {
      return false;
    } catch (final Exception _ex) {
      return false;
    } finally {
      StreamUtils.closeQuietly(current);
      if (connection != null) connection.close();
      StreamUtils.closeQuietly(stream);
      StreamUtils.closeQuietly(reader);
      try {
        // Mode 3 is Connector.READ_WRITE.
        FileConnection file = (FileConnection) Connector.open(tempPath, 3);
        if (file.exists()) {
          file.delete();
        }
        StreamUtils.closeQuietly(file);
      } catch (final Exception _ex) {
      }
    }
  }

  public static String getStoredKeyText() {
    // Null when no key is found or encoding fails.
    byte[] keyData = loadKeyBytes();
    String keyText = null;
    if (keyData != null) {
      try {
        keyText = new String(Encoder.encode(Encoder.digest(keyData)));
      } catch (final Exception _ex) {
        return null;
      }
    }
    return keyText;
  }

  private static byte[] loadKeyBytes() {
    byte[] keyData;
    try {
      // Only a RuntimeException triggers the bundled-key fallback; a null from loadBytes is
      // returned as is.
      keyData = StoreManager.getInstance().loadBytes("CDBKEY");
    } catch (final RuntimeException _ex) {
      try {
        InputStream resource = StoreManager.getInstance().getClass()
            .getResourceAsStream("/resource/publicKeyForXml.dat");
        keyData = StreamUtils.readBytes(resource);
      } catch (final Exception _ex2) {
        return null;
      }
    }
    return keyData;
  }

  private boolean copyToTempFile(InputStream source) {
    DataOutputStream output = null;
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(tempPath, 3);
      // An existing file is truncated to 0 so bytes from a longer earlier copy don't remain.
      if (!file.exists()) {
        file.create();
      } else {
        file.truncate(0L);
      }
      output = file.openDataOutputStream();
      final byte[] buffer = new byte[512];
      do {
        int count;
        // A read of 0 bytes loops again; only a negative count ends the copy.
        if ((count = source.read(buffer)) <= 0) {
          if (count < 0) {
            break;
          }
        } else {
          output.write(buffer, 0, count);
        }
      } while (true);
      output.flush();
      return true;
    } catch (final Exception _ex) {
      return false;
    } finally {
      // The caller's stream is closed here whether or not the copy succeeds.
      StreamUtils.closeQuietly(source);
      StreamUtils.closeQuietly(output);
      StreamUtils.closeQuietly(file);
    }
  }

  /**
   * Treats signature as an RSA signature over data from offset for length bytes, with an
   * X.509-encoded key; any failure, including a bad key or range, yields false.
   */
  private static boolean verifySignature(byte[] publicKey, byte[] signature, byte[] data,
      int offset, int length) {
    try {
      final Signature verifier = Signature.getInstance("SHA1withRSA");
      final KeyFactory factory = KeyFactory.getInstance("RSA");
      final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
      PublicKey key = null;
      try {
        key = factory.generatePublic(keySpec);
      } catch (final InvalidKeySpecException e) {
        e.printStackTrace();
        return false;
      }
      verifier.initVerify(key);
      verifier.update(data, offset, length);
      return verifier.verify(signature);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public final void sendWithParams(String tagName, int event, Hashtable context,
      String candidates) {
    if ("Reference".equals(tagName)) {
      // A Reference without a URI attribute is taken as "#ncdResponse".
      if (!context.containsKey("URI")) {
        referenceUri = "#ncdResponse";
        return;
      }
      referenceUri = (String) context.get("URI");
      return;
    }
    if (("DigestValue".equals(tagName)) && (referenceUri != null) && (candidates != null)) {
      if ("#ncdResponse".equals(referenceUri)) {
        ncdDigest = Encoder.decodeBase64(candidates.trim());
      } else if ("#KeyInfo".equals(referenceUri)) {
        keyInfoDigest = Encoder.decodeBase64(candidates.trim());
      }
      // Cleared so a DigestValue without its own Reference is ignored; digests for other URIs are
      // dropped.
      referenceUri = null;
      return;
    }
    if ("SignatureValue".equals(tagName)) {
      signatureValue = Encoder.decodeBase64(candidates);
    } else if ("Modulus".equals(tagName)) {
      modulus = Encoder.decodeBase64(candidates.trim());
    }
  }

  public final void sendTo(String data, int length) {
  }

  public final void flush() {
  }

  /**
   * Rethrows the given ProtocolException unchanged.
   */
  public final void onProtocolError(ProtocolException exception) {
    // The ProtocolException escapes the SAX parse unchanged, and parseSignedDocument turns it into
    // false.
    throw SignedXmlVerifier.<RuntimeException>rethrow(exception);
  }

  // throws the given exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
