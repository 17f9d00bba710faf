/*
 * Holds an optional start and end timestamp, serialises them with null flags, and tells whether
 * the current time lies within or after the range.
 */
import java.io.IOException;
import java.util.TimeZone;

public final class DateRange extends GainControl {

  private IsoDateTime start;

  private IsoDateTime end;

  public DateRange() {
  }

  public DateRange(IsoDateTime begin, IsoDateTime finish) {
    if ((begin != null) && (finish != null)) {
      // Swapped so start never follows end, e.g. (10:00, 09:00) becomes 09:00 to 10:00; with
      // either bound null no ordering is done.
      if (begin.compareWith(finish) > 0) {
        start = finish;
        end = begin;
        return;
      }
    }
    start = begin;
    end = finish;
  }

  public final void readFields(DataReader reader) throws IOException {
    // A true flag means the bound is absent; present bounds are rebuilt by ElementFactory.
    boolean isNull = reader.readBoolean();
    if (!isNull) {
      start = (IsoDateTime) ElementFactory.create(reader);
    }
    isNull = reader.readBoolean();
    if (!isNull) {
      end = (IsoDateTime) ElementFactory.create(reader);
    }
  }

  public final void writeFields(DataWriter writer) throws IOException {
    writer.writeInt(31);
    writer.writeBoolean(start == null);
    if (start != null) {
      start.writeFields(writer);
    }
    writer.writeBoolean(end == null);
    if (end != null) {
      end.writeFields(writer);
    }
  }

  public final int getType() {
    return 31;
  }

  public final boolean isExpired() {
    // getRawOffset leaves out daylight saving.
    final IsoDateTime current = new IsoDateTime(System.currentTimeMillis(),
        TimeZone.getDefault().getRawOffset());
    if ((end != null) && (current.compareWith(end) > 0)) {
      return true;
    }
    return false;
  }

  public final boolean isActive() {
    final IsoDateTime current = new IsoDateTime(System.currentTimeMillis(),
        TimeZone.getDefault().getRawOffset());
    // A null bound is open, and both bounds are inclusive since equal times compare as 0.
    if (((start != null) && (current.compareWith(start) < 0))
        || ((end != null) && (current.compareWith(end) > 0))) {
      return false;
    }
    return true;
  }
}
