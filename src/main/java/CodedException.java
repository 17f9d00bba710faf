/**
 * Checked exception carrying an integer code that callers read with getCode.
 */
public final class CodedException extends Exception {

  private int code;

  public CodedException(int code) {
    this.code = code;
  }

  public final int getCode() {
    return code;
  }
}
