/*
 * Wraps a Reader and counts every character it returns or skips, so callers can learn how far into
 * the stream they are.
 */
import java.io.IOException;
import java.io.Reader;

/** Класс добавляет поддержку подсчета количества прочитанных символов
    из нижележащего читающего потока
*/
public final class CountingReader extends Reader
{

    // Читающий поток
    //
    private Reader source;


    // Количество прочитанных символов
    //
    private long charsRead;


    public CountingReader(Reader aReader)
    {
        if (aReader == null)
            throw new IllegalArgumentException("CounterProxyReader(null)");

        this.source = aReader;
        this.charsRead = 0;
    }




    //
    //  Количество прочитанных из потока символов
    //

    public final long getCharCount()
    {
        return this.charsRead;
    }


    //
    //  Методы Reader
    //

    public final void close() throws IOException
    {
        this.source.close();
    }

    /**
     * Mark and reset are not offered, so the count never has to move backwards.
     */
    public final boolean markSupported()
    {
        return false;
    }

    /**
     * The end-of-stream value -1 is not counted.
     */
    public final int read() throws IOException
    {
        int result;
        if ((result = this.source.read()) != -1)
        {
            ++this.charsRead;
        }
        return result;
    }

    public final int read(char[] cbuf) throws IOException
    {
        int result;
        if ((result = this.source.read(cbuf)) != -1)
        {
            // A read of zero characters adds nothing; only -1 is excluded.
            this.charsRead += result;
        }
        return result;
    }

    public final int read(char[] cbuf, int off, int len) throws IOException
    {
        int result;
        if ((result = this.source.read(cbuf, off, len)) != -1)
        {
            this.charsRead += result;
        }
        return result;
    }

    public final boolean ready() throws IOException
    {
        return this.source.ready();
    }

    public final long skip(long n) throws IOException
    {
        long result = this.source.skip(n);
        // skip adds the number of characters actually skipped; for example, skip(10) near the end
        // may return 3 and adds 3.
        this.charsRead += result;
        return result;
    }
}
