/*
 * Holds the state shared by message processors: timestamp filter settings, the result of the
 * latest timestamp parse, counters, and the ignore and replace rule arrays. For each message a
 * subclass calls parseTimestamp, then checkIfTimestampMatches, which reads timestampAsDate and
 * timestampParseSuccess from that parse, so the parse must come first. Setters pick the filter
 * mode: regex by default, a minutes-ago window after setAgoBaseDate or setMinutesAgo, or an
 * explicit range after either range setter, and the last one called wins. calcStartDate and
 * calcEndDate widen running bounds from the same parse result.
 */
package oracle.rat.tfa.tnt.processors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.AnalyzedMessages;
import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.cli.CommandLine;

public abstract class BaseMessageProcessor implements MessageProcessor,AnalyzedMessages {

	public static final int DEFAULT_MAX_MESSAGE_LINES = 10;
	public static final String DEFAULT_COUNTER_HEADER = "Default counter header";
	public static final String DEFAULT_COUNTER_COLUMN = "Default counter column";


	protected Date timestampAsDate;
	protected Date dateRangeStart;
	protected Date dateRangeEnd;
	protected Date reportStartDate;
	protected Date matchingDateStartDate;
	protected Date reportEndDate;
	protected Date matchingDateEndDate;
	protected Date matchingTypeStartDate;
	protected Date matchingTypeEndDate;
	protected Pattern timestampPattern;

	protected String parameter;
	protected String optionalParameter;

	/**
	 * Defaults to a case-insensitive ERROR pattern; setTypeMatch(null) clears it, after which
	 * getTypeMatch returns null.
	 */
	protected Pattern typePattern=Pattern.compile("ERROR",Pattern.CASE_INSENSITIVE);
	protected int maximumMessageLines = DEFAULT_MAX_MESSAGE_LINES;
	protected int minutesAgo=0;

	protected int totalMessageCount=0;
	protected int dateMessageCount=0;

	protected int unparseableDateCount=0;


	protected boolean timestampParseSuccess=false;

	/**
	 * Mode flags read by checkIfTimestampMatches: regex mode applies while timestampRegexCompare
	 * is true, otherwise dateRangeCompare picks the range over the minutes-ago window; every mode
	 * setter clears timestampRegexCompare and nothing here sets it back.
	 */
	protected boolean dateRangeCompare=false;
	protected boolean timestampRegexCompare=true;
	protected Date agoBaseDate=null;

	protected String defaultHost=null;

	protected HashMap errorMessages = new HashMap();
	protected HashMap messageTypes = new HashMap();
	protected int dateErrorCount=0;
	protected int dateIgnoreErrorCount=0;
	protected int unparseableURLCount=0;

	private boolean extendedOptionEnabled = false;

	private CommandLine commandLine;


	protected HashCounter genericCounter = new HashCounter();

	public HashCounter getCounters() {
		return genericCounter;
	}

	public int getUnparseableURLCount() {
		return unparseableURLCount;
	}

	public int getTimestampErrorCount() {return dateErrorCount;}
	public int getTimestampIgnoreErrorCount() {return dateIgnoreErrorCount; }
	public int getTimestampUniqueErrorCount() {return errorMessages.size();}

	public void setParameter(String s) {parameter=s;}
	public String getParameter() {return parameter;}

	public void setOptionalParameter(String s) {optionalParameter=s;}
	public String getOptionalParameter() {return optionalParameter;}

	public HashMap getErrors() {
		return errorMessages;
	}

	public Renderable[] init() {
		return new Renderable[0];
	}

	public HashMap getTypes() { return messageTypes; }

	protected String dateFormatString = EmailLogParser.DEFAULT_DATE_FORMAT;
	/**
	 * Built from dateFormatString at construction, which works because that field is initialized
	 * just above; setDateFormat replaces both together.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
	/**
	 * The rule arrays start empty rather than null, and the setters store whatever array reference
	 * they are given.
	 */
	protected Pattern[] ignoreRules = new Pattern[0];
	protected Pattern[] replaceRules = new Pattern[0];
	protected String[] replaceText = new String[0];


	/**
	 * On a ParseException timestampAsDate keeps the previous message's value, and only
	 * timestampParseSuccess being false tells callers to disregard it; each failure logs one
	 * warning.
	 */
	protected void parseTimestamp(String s) {

		try {
			timestampAsDate=dateFormat.parse(s);
			timestampParseSuccess=true;
		} catch (ParseException e) {
			Logger.getLogger("oracle.rat.tfa.tnt.processors.BaseMessageProcessor").warning("Unable to parse timestamp using pattern: " + dateFormat.toPattern() + " Exception: " + e.getMessage());
			timestampParseSuccess=false;
		}
	}

	/**
	 * Returns whether the last parsed message passes the active filter; only regex mode looks at
	 * s, the other modes use the stored parse result, and a failed parse counts as a match while
	 * incrementing unparseableDateCount.
	 */
	protected boolean checkIfTimestampMatches(String s) {
		boolean dateMatchResult=true; // the default!

		if (this.compareTimestampUsingRegex()) {
			Matcher matcher=null;
			if (timestampPattern!=null)
				matcher=timestampPattern.matcher(s);
			// True when no pattern is set or the pattern occurs anywhere in s, since find needs no
			// whole-string match; for example \d{2}:\d{2} finds 10:15 inside "at 10:15 failed".
			return (!(timestampPattern!=null && (!matcher.find() )));
		}

		if (!this.dateRangeCompare) {
			if (timestampParseSuccess) {
				// The window test itself is done by MiscUtils.isDateInRange, given the base date,
				// the parsed timestamp and minutesAgo.
				dateMatchResult=MiscUtils.isDateInRange(this.agoBaseDate, this.timestampAsDate, this.minutesAgo);
			} else {
				dateMatchResult=true;
				unparseableDateCount++;
			}

		} else {

			if (timestampParseSuccess) {
				// Both bounds are inclusive: a timestamp equal to the start or end date matches. A
				// bound that is not set leaves the range open on that side.
				dateMatchResult=!((dateRangeStart!=null && timestampAsDate.before(dateRangeStart)) || (dateRangeEnd!=null && timestampAsDate.after(dateRangeEnd)));
			} else {
				dateMatchResult=true;
				unparseableDateCount++;
			}

		}
		return dateMatchResult;
	}

	/**
	 * Keeps a running minimum: the caller passes the current bound and stores the result, so a
	 * bound of 10:00 and a parsed 09:30 give 09:30, while a failed parse returns the argument
	 * unchanged; the parameter shadows the field, which is not updated here.
	 */
	protected Date calcStartDate(Date reportStartDate) {
		if (this.timestampParseSuccess) {
			if (reportStartDate == null) {
				reportStartDate = timestampAsDate;
			} else if (timestampAsDate.before(reportStartDate)) {
				reportStartDate = timestampAsDate;
			}
		}
		return reportStartDate;
	}

	/**
	 * Running maximum mirroring calcStartDate; a timestamp equal to the bound leaves it unchanged
	 * because after is strict.
	 */
	protected Date calcEndDate(Date reportEndDate) {
		if (this.timestampParseSuccess) {
			if (reportEndDate == null) {
				reportEndDate = timestampAsDate;
			} else if (timestampAsDate.after(reportEndDate)) {
				reportEndDate = timestampAsDate;
			}
		}
		return reportEndDate;
	}

	public void setDefaultHost(String h) {
		this.defaultHost=h;
	}

	public String getTypeMatch() {
		if (typePattern == null)
			return null;
		else
			return typePattern.pattern();
	}

	/**
	 * An invalid expression makes Pattern.compile throw PatternSyntaxException and keeps the
	 * current pattern.
	 */
	public void setTypeMatch(String s) {
		if (s != null)
			typePattern=Pattern.compile(s, Pattern.CASE_INSENSITIVE);
		else
			typePattern = null;
	}

	public void setIgnoreRules(Pattern[] ignorePatterns) {
		this.ignoreRules = ignorePatterns;
	}

	public void setReplaceRules(Pattern[] rp) {
		this.replaceRules = rp;
	}

	public void setReplaceText(String[] rt) {
		this.replaceText = rt;
	}

	public void setMaximumMessageLines(int l) {this.maximumMessageLines=l;}
	public int getMaximumMessageLines() {return this.maximumMessageLines;}
	public void setDateFormat(String s) {this.dateFormatString = s; dateFormat = new SimpleDateFormat(this.dateFormatString); }
	public String getDateFormat() {return dateFormatString;}
	public String getTimestampMatch() {
		if (timestampPattern == null)
			return null;
		return timestampPattern.pattern();
	}
	public void setTimestampMatch(Pattern p) {this.timestampPattern=p;}
	public int getTimestampMessageCount() {return dateMessageCount;}
	public int getUnparseableDateCount() {return unparseableDateCount;}
	public int getTotalMessageCount() {return totalMessageCount;}
	public boolean compareTimestampUsingRegex() {return this.timestampRegexCompare;}
	public Date getAgoBaseDate() {
		return agoBaseDate;
	}
	/**
	 * Switches to minutes-ago mode; range bounds are kept but ignored, so setDateRangeEnd followed
	 * by setMinutesAgo filters by the window, not the range.
	 */
	public void setAgoBaseDate(Date agoBaseDate) {
		this.agoBaseDate = agoBaseDate;
		this.timestampRegexCompare=false;
		this.dateRangeCompare=false;
	}

	public void setMinutesAgo(int i) {
		this.minutesAgo=i;
		this.timestampRegexCompare=false;
		this.dateRangeCompare=false;
	}
	public int getMinutesAgo() {return this.minutesAgo;}

	/**
	 * Switches to range mode; a start with no end leaves the range open, so every later timestamp
	 * matches.
	 */
	public void setDateRangeStart(Date dateRangeStart) {
		this.dateRangeStart = dateRangeStart;this.timestampRegexCompare=false;this.dateRangeCompare=true;
	}
	public void setDateRangeEnd(Date dateRangeEnd) {
		this.dateRangeEnd = dateRangeEnd;
		this.timestampRegexCompare=false;
		this.dateRangeCompare=true;
	}
	public Date getDateRangeStart() {return dateRangeStart;}
	public Date getDateRangeEnd() {return dateRangeEnd;}
	public Date getReportStartDate() {return reportStartDate;}	//calculated start date of report
	public Date getReportEndDate() {return reportEndDate;}		//calculated end date of report
	public Date getMatchingDateStartDate(){return matchingDateStartDate;}	//actual start date of messages matching date range
	public Date getMatchingDateEndDate(){return matchingDateEndDate;}	//actual end date of messages matching date range
	public Date getMatchingTypeEndDate(){return matchingTypeEndDate;}	//actual end date of messages matching type
	public Date getMatchingTypeStartDate(){return matchingTypeStartDate;}	//actual start date of messages matching type

	public String getCounterReportDescription() {
		return DEFAULT_COUNTER_HEADER;
	}

	public String getCounterColumnDescription() {
		return DEFAULT_COUNTER_COLUMN;
	}


	public boolean isExtendedOptionEnabled() {
		return extendedOptionEnabled;
	}

	public void setExtendedOption(boolean extendedOption) {
		this.extendedOptionEnabled = extendedOption;
	}

	public void setCommandLine(CommandLine c) {
		this.commandLine = c;
	}

	public CommandLine getCommandLine() {
		return commandLine;
	}
}
