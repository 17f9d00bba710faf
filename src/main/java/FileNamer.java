/**
 * Turns a content name into a name the file system accepts: each character that
 * FileUtils.isValidFileName rejects becomes '_'.
 */
public final class FileNamer {

    public final String format(String name) {
        if (name == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            result.append(FileUtils.isValidFileName(String.valueOf(c)) ? c : '_');
        }
        return result.toString();
    }
}
