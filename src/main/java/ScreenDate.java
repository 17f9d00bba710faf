/*
 * Pairs a Record screen with a Date; both are set only in the constructor and read through
 * getters.
 */
import java.util.Date;

/**
 * Holds a screen together with a date.
 */
final class ScreenDate
{
    private Record screen;
    private Date date;

    public ScreenDate( Record screen, Date date)
    {
        this.screen = screen;
        this.date = date;
    }

    public final Record getScreen()
    {
        return screen;
    }

    public final Date getDate()
    {
        return date;
    }
}
