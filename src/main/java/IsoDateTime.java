/*
 * Holds an instant as UTC milliseconds with a UTC offset and a Z flag, parses and prints the
 * compact text yyyyMMddTHHmmss plus Z or a signed hhmm offset, and persists the three fields under
 * type tag 30. The string constructor turns the local digits into UTC by subtracting the offset,
 * and toString adds it back before formatting, so parsed text prints back with the same digits and
 * suffix.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time in compact ISO 8601 form: yyyyMMddTHHmmss followed by Z or a +hhmm / -hhmm offset.
 */
public final class IsoDateTime implements Persistable2 {

    /**
     * Instant in UTC milliseconds; the offset is kept separately and applied only when formatting.
     */
    private long timeMillis;
    /**
     * Milliseconds added to the UTC instant to get local time; a plus sign in the text gives a
     * positive value.
     */
    private int utcOffset;
    /**
     * True only after parsing text with no plus or minus sign, or after reading a stored true;
     * toString then ignores utcOffset and prints Z.
     */
    private boolean utc;

    /**
     * Instant and offset stay zero, so this prints the epoch instant with a +0000 suffix.
     */
    public IsoDateTime() {
        this.utc = false;
    }

    public IsoDateTime(long millis, int offset) {
        this.utc = false;
        this.timeMillis = millis;
        this.utcOffset = offset;
    }

    public IsoDateTime(Date date) {
        this.utc = false;
        this.timeMillis = date.getTime();
        this.utcOffset = TimeZone.getDefault().getRawOffset();
    }

    public IsoDateTime(String str) {
        this.utc = false;
        // Length 16 is the Z form and 20 the signed-offset form; any other length is rejected at
        // the end.
        if (str.length() == 20 || str.length() == 16) {
            // Fields are set on a GMT calendar and the offset is subtracted below, so the digits
            // are read as local time in the given offset.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            try {
                // Field numbers 1, 2, 5, 11, 12 and 13 are Calendar's YEAR, MONTH, DAY_OF_MONTH,
                // HOUR_OF_DAY, MINUTE and SECOND; MONTH counts from zero, hence the minus one.
                calendar.set(1, Integer.parseInt(str.substring(0, 4)));
                calendar.set(2, Integer.parseInt(str.substring(4, 6)) - 1);
                calendar.set(5, Integer.parseInt(str.substring(6, 8)));
                calendar.set(11, Integer.parseInt(str.substring(9, 11)));
                calendar.set(12, Integer.parseInt(str.substring(11, 13)));
                calendar.set(13, Integer.parseInt(str.substring(13, 15)));
                calendar.set(14, 0);
                this.timeMillis = calendar.getTime().getTime();
                if (str.indexOf("+") != -1 || str.indexOf("-") != -1) {
                    // For "+0130" this gives 1 * 3600000 + 30 * 60000 = 5400000 ms.
                    this.utcOffset = (Integer.parseInt(str.substring(16, 18)) * 3600000) + (Integer.parseInt(str.substring(18, 20)) * 60000);
                    if (str.substring(15, 16).equals("-")) {
                        this.utcOffset = -this.utcOffset;
                    }
                    // With +0130, digits reading 10:30:00 become an instant of 09:00:00 UTC.
                    this.timeMillis -= this.utcOffset;
                    this.utc = false;
                    return;
                }
                // No sign, so the text is UTC and utcOffset keeps its value, zero for a new
                // object.
                this.utc = true;
                return;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(new StringBuffer().append("Malformed argument string: ").append(e.getMessage()).toString());
            }
        }
        throw new IllegalArgumentException("Malformed argument string (length)");
    }

    public final String toString() {
        // Formats in GMT after shifting by the offset, so the digits show local time in that
        // offset.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // With 5400000 ms the instant 09:00:00 UTC prints as 10:30:00; the Z form prints
        // unshifted.
        calendar.setTime(new Date(this.timeMillis + (this.utc ? 0 : this.utcOffset)));
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(calendar.get(1));
        int month = calendar.get(2) + 1;
        if (month < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(month);
        int day = calendar.get(5);
        if (day < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(day);
        stringBuffer.append("T");
        int hour = calendar.get(11);
        if (hour < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(hour);
        int minute = calendar.get(12);
        if (minute < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(minute);
        int second = calendar.get(13);
        if (second < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(second);
        if (this.utc) {
            stringBuffer.append("Z");
        } else {
            int offset = this.utcOffset;
            if (offset < 0) {
                stringBuffer.append("-");
                offset = -offset;
            } else {
                stringBuffer.append("+");
            }
            // The sign is written first and the offset made positive, so -5400000 gives "-", 1
            // hour and (5400000 - 3600000) / 60000 = 30 minutes: "-0130".
            int offsetHours = offset / 3600000;
            if (offsetHours < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(offsetHours);
            int offsetMinutes = (offset - (offsetHours * 3600000)) / 60000;
            if (offsetMinutes < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(offsetMinutes);
        }
        return stringBuffer.toString();
    }

    public final long getTimeMillis() {
        return this.timeMillis;
    }

    /**
     * Compares timeMillis, i.e. the instant; a null
     * argument compares as equal.
     */
    public final int compareWith(IsoDateTime isoDateTime) {
        if (isoDateTime == null) {
            return 0;
        }
        // Values for the same instant with different offsets compare as 0.
        long thisTime = this.timeMillis;
        long otherTime = isoDateTime.timeMillis;
        if (thisTime < otherTime) {
            return -1;
        }
        return thisTime > otherTime ? 1 : 0;
    }

    @Override
    public final void writeFields(DataWriter output) throws IOException {
        // The tag is written ahead of the fields; readFields begins at timeMillis and does not
        // read it back. The field order must match readFields.
        output.writeInt(30);
        output.writeLong(this.timeMillis);
        output.writeInt(this.utcOffset);
        output.writeBoolean(this.utc);
    }

    @Override
    public final void readFields(DataReader input) throws IOException {
        this.timeMillis = input.readLong();
        this.utcOffset = input.readInt();
        this.utc = input.readBoolean();
    }

    @Override
    public final int getType() {
        return 30;
    }
}
