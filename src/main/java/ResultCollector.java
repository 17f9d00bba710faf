import java.util.Enumeration;
import java.util.Vector;

public final class ResultCollector extends Fetch implements ResultListener {

	private Vector items = new Vector();

	public final void merge(NamedItem item)
	{
		boolean foundReport = false;
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			Report report = (Report)e.nextElement();
			if ((item.getLabel() == null && report.getGuid() == null) ||
			    (item.getLabel() != null && report.getGuid() != null && item.getLabel().equals(report.getGuid())))
			{
				report.addSection(item);
				foundReport = true;
				break;
			}
		}

		if (!foundReport) {
			Report report = new Report();
			report.setGuid(item.getLabel());
			report.addSection(item);
			items.addElement(report);
		}
	}

	public final void onResult(XmlWriter writer)
	{
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			Report report = (Report)e.nextElement();
			report.onResult(writer);
		}
	}

	public final int getType()
	{
		return 35;
	}
}
