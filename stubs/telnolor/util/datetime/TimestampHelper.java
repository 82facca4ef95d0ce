/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.util.datetime;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** UTC timestamps as yyyy-MM-dd'T'HH:mm:ss.SSS'Z', read also without milliseconds. */
public class TimestampHelper {

	private static final String WITH_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String WITHOUT_MS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	public String formatWithMs(Date date) {
		return format(WITH_MS).format(date);
	}

	public Date parseTimestamp(String text) throws ParseException {
		for (String pattern : new String[]{WITH_MS, WITHOUT_MS}) {
			ParsePosition position = new ParsePosition(0);
			Date date = format(pattern).parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		throw new ParseException("Not a timestamp: " + text, 0);
	}
}
