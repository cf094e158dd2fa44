/*
 * Runs each message through stages that end in early returns. Each stage updates counters and date
 * bounds inherited from BaseMessageProcessor before the next filter may drop the message, so every
 * later count covers a subset of the messages an earlier one did.
 */
package oracle.rat.tfa.tnt.processors;

import java.util.Arrays;

/**
 * Filters and counts the messages it is handed. Every message counts in the total and in the
 * report start and end dates. One whose timestamp matches (regex, minutes ago or date range, see
 * BaseMessageProcessor) counts in the timestamp count, the matching date range and its type's
 * count in getTypes(). One whose type also matches the type pattern (or, where the format has no
 * type, whose text does) sets the matching type dates. Of those, one that an ignore rule finds is
 * counted as ignored; the others are errors: their text, with the replace rules applied and cut
 * to the maximum message lines, is counted in getCounters(), and getErrors() holds the first
 * timestamp of each distinct text.
 */
public class CountingMessageProcessor extends BaseMessageProcessor {

	/**
	 * messageTypes is used as a raw map whose values are cast to Integer, hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	public void processMessage(String timestamp, String type, String text) {
		totalMessageCount++;
		// parseTimestamp is called before the calc*Date calls, which are given no date of their
		// own; the report bounds move for every message, whether or not it matches later.
		parseTimestamp(timestamp);
		reportStartDate=calcStartDate(reportStartDate);
		reportEndDate=calcEndDate(reportEndDate);

		if (!checkIfTimestampMatches(timestamp))
			return;
		dateMessageCount++;
		matchingDateStartDate=calcStartDate(matchingDateStartDate);
		matchingDateEndDate=calcEndDate(matchingDateEndDate);
		// A null type is not counted, so formats without a type leave getTypes() empty.
		if (type != null)
			messageTypes.put(type, messageTypes.containsKey(type) ? (Integer)messageTypes.get(type) + 1 : 1);

		// A null typePattern lets every timestamp-matching message through; when a type is present
		// only the type is tested, so error words in the text of a typed message do not count.
		if (typePattern != null && !typePattern.matcher(type != null ? type : text).find())
			return;
		// The type bounds are set before the ignore rules run, so an ignored message still moves
		// them.
		matchingTypeStartDate=calcStartDate(matchingTypeStartDate);
		matchingTypeEndDate=calcEndDate(matchingTypeEndDate);

		// The first matching rule ends the loop, so a message is counted as ignored once, however
		// many rules match.
		for (int i=0; i<ignoreRules.length; i++) {
			if (ignoreRules[i].matcher(text).find()) {
				dateIgnoreErrorCount++;
				return;
			}
		}
		dateErrorCount++;

		String key=text;
		for (int i=0; i<replaceRules.length; i++)
			key=replaceRules[i].matcher(key).replaceAll(i < replaceText.length ? replaceText[i] : "");
		// The -1 limit keeps trailing empty lines so the count is exact; with a maximum of 1,
		// 'a\nline2\nline3' becomes 'a'. Math.max keeps a negative maximum away from
		// Arrays.copyOf, which rejects negative lengths, and yields an empty key instead.
		String[] lines=key.split("\n", -1);
		if (lines.length > maximumMessageLines)
			key=String.join("\n", Arrays.copyOf(lines, Math.max(maximumMessageLines, 0)));

		// putIfAbsent keeps the timestamp of the first message with this key; later duplicates
		// only raise the counter.
		errorMessages.putIfAbsent(key, timestamp);
		genericCounter.add(key);
	}
}
