/*
 * Holds a message body as its own text plus quoted text, each in a plain and an HTML form.
 * buildHtmlBody and buildPlainBody join the two with a header from MessageHeaderBuilder when
 * replying or forwarding. parseBody reverses this: it splits stored text at the localized
 * quoted-header line and writes From, To, Cc, Subject and Received lines back into the given
 * MessageHeaderBuilder, so that builder is both input and output. HeaderType chooses reply or
 * forward from a subject prefix and supplies the resource id of the separating line. parse wraps
 * editor text as an unquoted body.
 */
package com.ixderia.secureemail.model;

import android.content.Context;
import android.text.Html;
import android.util.Pair;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.MessageHeaderBuilder;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class JwsBody implements Serializable {

	/**
	 * Kinds of text JwsBody.parse takes.
	 */
	public static final int BODY_TYPE_PLAIN = 0;
	public static final int BODY_TYPE_HTML = 1;

	/**
	 * Opens the indented block that wraps the header and quoted HTML. parseBody also accepts a
	 * header start line prefixed with it.
	 */
	private static final String QUOTED_START = "<p style=\"margin-bottom:0;margin-top: 0;border-left: 1px solid grey;padding-left:10px;margin-left:10px;\">";
	private static final String QUOTED_END = "</p>";
	private static final String PLAIN_DELIVER = "\n";
	/**
	 * Regex form of PLAIN_DELIVER for split and replaceAll. HTML_DELIVER contains no regex
	 * metacharacters, so it serves as its own pattern.
	 */
	private static final String PLAIN_DELIVER_PATTERN = "\\n";
	private static final String HTML_DELIVER = "<br>";

	public String bodyPlain;
	public String quotedPlain;
	public String bodyHtml;
	public String quotedHtml;

	public JwsBody() {
	}

	public JwsBody(String bodyPlain, String quotedPlain, String bodyHtml, String quotedHtml) {
		this.bodyPlain = bodyPlain;
		this.quotedPlain = quotedPlain;
		this.bodyHtml = bodyHtml;
		this.quotedHtml = quotedHtml;
	}

	public String buildHtmlBody(MessageHeaderBuilder headerBuilder) {
		String result;
		// With no quote, no builder, or HeaderType NONE, the own HTML is returned alone. Otherwise
		// the layout is: body, two breaks, then the quote block holding the header, two breaks and
		// the quoted text.
		if (quotedHtml == null || headerBuilder == null || headerBuilder.getHeaderType() == HeaderType.NONE) {
			result = bodyHtml;
		} else {
			result = bodyHtml + HTML_DELIVER + HTML_DELIVER;
			result = result + QUOTED_START + headerBuilder.htmlHeader() + HTML_DELIVER + HTML_DELIVER;
			result = result + quotedHtml + QUOTED_END;
		}
		return result;
	}

	public String buildPlainBody(MessageHeaderBuilder headerBuilder) {
		String result;
		if (quotedPlain == null || headerBuilder == null || headerBuilder.getHeaderType() == HeaderType.NONE) {
			result = bodyPlain;
		} else {
			// For example, body "Hi", header "H" and quote "Old" give "Hi\n\nH\n\nOld".
			result = bodyPlain + PLAIN_DELIVER;
			result = result + PLAIN_DELIVER + headerBuilder.plainHeader() + PLAIN_DELIVER + PLAIN_DELIVER;
			result = result + quotedPlain;
		}
		return result;
	}

	public String getHtmlBody() {
		// Prefers bodyHtml. Otherwise plain newlines become <br>, so "a\nb" gives "a<br>b". An
		// empty string is returned when both are null.
		return !StringUtils.isNullOrEmpty(bodyHtml) ? bodyHtml : bodyPlain != null ? bodyPlain.replaceAll(PLAIN_DELIVER_PATTERN, HTML_DELIVER) : "";
	}

	public String getHtmlQuoted() {
		// The branch depends on bodyHtml, not quotedHtml: whenever an HTML body exists, quotedHtml
		// is returned as it is, even when it is null.
		return !StringUtils.isNullOrEmpty(bodyHtml) ? quotedHtml : quotedPlain != null ? quotedPlain.replaceAll(PLAIN_DELIVER_PATTERN, HTML_DELIVER) : "";
	}

	/**
	 * The editor's whole text as a body without quote. Plain text fills bodyPlain only; HTML fills
	 * bodyHtml and, as its text form, bodyPlain.
	 */
	public static JwsBody parse(int bodyType, String text) {
		JwsBody body = new JwsBody();
		if (bodyType == BODY_TYPE_HTML) {
			body.bodyHtml = text;
			// The plain form is the rendered text of the HTML with surrounding whitespace trimmed.
			body.bodyPlain = text == null ? null : Html.fromHtml(text).toString().trim();
		} else {
			body.bodyPlain = text;
		}
		return body;
	}

	/**
	 * Each form is parsed only when non-empty, so the other form's fields stay null. The private
	 * overload reads headerBuilder's context, so headerBuilder is required here.
	 */
	public static JwsBody parseBody(MessageHeaderBuilder headerBuilder, String bodyPlainTxt, String bodyHtmlTxt) {
		JwsBody normalized = new JwsBody();

		if (!StringUtils.isNullOrEmpty(bodyPlainTxt)) {
			Pair<String, String> plainPair = parseBody(headerBuilder, bodyPlainTxt, PLAIN_DELIVER, PLAIN_DELIVER_PATTERN);
			normalized.bodyPlain = plainPair.first;
			normalized.quotedPlain = plainPair.second;
		}

		if (!StringUtils.isNullOrEmpty(bodyHtmlTxt)) {
			// Removes raw line breaks so that only <br> tags divide lines in the split that
			// follows.
			bodyHtmlTxt = bodyHtmlTxt.replaceAll("[\\r\\n]", "");

			Pair<String, String> htmlPair = parseBody(headerBuilder, bodyHtmlTxt, HTML_DELIVER, HTML_DELIVER);
			normalized.bodyHtml = htmlPair.first;
			normalized.quotedHtml = htmlPair.second;
		}

		return normalized;
	}

	//Разбирает тело на 2 части: непосредственно письмо и тело цитируемого письма
	private static Pair<String, String> parseBody(MessageHeaderBuilder headerBuilder, String bodyText, String deliver, String deliverPattern) {
		String quoted = "";
		Context context = headerBuilder.getContext();

		if (!StringUtils.isNullOrEmpty(bodyText)) {
			// The separator is the localized header line with a delimiter on both sides. If there
			// is no header type, or that line is absent, the whole text is the own body and the
			// quote is empty.
			if (!(headerBuilder.getHeaderType() != HeaderType.NONE && bodyText.contains(deliver + context.getString(headerBuilder.getHeaderType().getQuotedHeader()) + deliver))) {
				return new Pair<>(bodyText, "");
			}

			// A limit of 2 splits at the first separator only, so a separator inside older quoted
			// text stays in the quote.
			String[] allMessageBodyStr = bodyText.split(deliverPattern + context.getString(headerBuilder.getHeaderType().getQuotedHeader()) + deliverPattern, 2);
			bodyText = allMessageBodyStr[0];
			quoted = allMessageBodyStr[1];

			// The part before the separator is split into lines to find where the header block
			// starts.
			String[] allMessageBodyStr2 = allMessageBodyStr[0].split(deliverPattern);

			int first;
			int last = allMessageBodyStr2.length;
			boolean isFindHeader = false;
			// The first line that equals the header-start string, bare or after QUOTED_START,
			// marks the header. last points one line earlier, floored at 0, so the line just above
			// is dropped too. For example, lines "Hi", "", start give first 2 and last 1, so the
			// body is "Hi".
			for (first = 0; first < allMessageBodyStr2.length; first++) {
				if (allMessageBodyStr2[first].equals(context.getString(R.string.message_header_start)) ||
						allMessageBodyStr2[first].equals(QUOTED_START + context.getString(R.string.message_header_start))) {
					isFindHeader = true;
					last = first;
					last = Math.max(last - 1, 0);
					break;
				}
			}

			// The kept lines are rejoined with the same delimiter. When no header is found, last
			// stays at the line count and every line is kept.
			bodyText = StringUtils.join(deliver, Arrays.copyOfRange(allMessageBodyStr2, 0, last, allMessageBodyStr2.getClass()));
			if (isFindHeader) {
				// Lines from the header start onward are matched by their label prefix and passed
				// to headerBuilder. The order of these checks decides which label wins when a line
				// contains several.
				for (int i = first; i < allMessageBodyStr2.length; i++) {
					if (allMessageBodyStr2[i].contains(getContained(context, R.string.message_header_from))) {
						headerBuilder.setFrom(JwsRecipientInfo.buildFromString(allMessageBodyStr2[i].replace(getContained(context, R.string.message_header_from), "").trim()));
					} else if (allMessageBodyStr2[i].contains((getContained(context, R.string.message_header_to)))) {
						headerBuilder.setTo(RecipientUtils.parseRecipientMap(allMessageBodyStr2[i].replace(getContained(context, R.string.message_header_to), "").trim(), RecipientUtils.Separator.DOT_COMMA));
					} else if (allMessageBodyStr2[i].contains((getContained(context, R.string.message_header_copy)))) {
						headerBuilder.setCc(RecipientUtils.parseRecipientMap(allMessageBodyStr2[i].replace(getContained(context, R.string.message_header_copy), "").trim(), RecipientUtils.Separator.DOT_COMMA));
					} else if (allMessageBodyStr2[i].contains((getContained(context, R.string.message_header_subject)))) {
						headerBuilder.setSubject(allMessageBodyStr2[i].replace(getContained(context, R.string.message_header_subject), "").trim());
					} else if (allMessageBodyStr2[i].contains((getContained(context, R.string.message_header_received)))) {
						String dateStr = allMessageBodyStr2[i].replace(getContained(context, R.string.message_header_received), "").trim();
						// Parses with the device's default locale, so month names must be in that
						// language. A line that does not match is logged and leaves the received
						// time unset.
						SimpleDateFormat format = new SimpleDateFormat("HH:mm(z) dd/MMM/yyyy");
						try {
							headerBuilder.setReceivedTime(format.parse(dateStr).getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// Empty input gives an empty body and an empty quote.
			bodyText = "";
		}

		return new Pair<>(bodyText, quoted);
	}

	//Возвращает вхождение "От:" и т. д. если они содержатся в строке ресурса R.string.message_header_from


	private static String getContained(Context context, int resId) {
		String str = context.getString(resId);
		// Keeps the text up to and including the first colon. A string with no colon yields "",
		// because indexOf returns -1.
		str = str.substring(0, str.indexOf(":") + 1);
		AppLogger.logDebug("str", str);
		return str;
	}

	@Override
	public String toString() {
		return "JwsBody{" +
				"bodyPlain='" + bodyPlain + '\'' +
				", quotedPlain='" + quotedPlain + '\'' +
				", bodyHtml='" + bodyHtml + '\'' +
				", quotedHtml='" + quotedHtml + '\'' +
				'}';
	}

	/**
	 * Each constant carries the resource id of the line separating own and quoted text, plus its
	 * subject prefix. NONE's id 0 is never resolved, because parseBody returns before getString
	 * for NONE.
	 */
	public enum HeaderType {

		REPLY(R.string.message_header_replied_end, "Re: "),
		FORWARD(R.string.message_header_forwarded_end, "Fwd: "),
		NONE(0, "");

		private int mQuotedHeader;
		private String mSubjectHeader;

		HeaderType(int quotedHeader, String subjectHeader) {
			mQuotedHeader = quotedHeader;
			mSubjectHeader = subjectHeader;
		}

		public int getQuotedHeader() {
			return mQuotedHeader;
		}

		public String getSubjectHeader() {
			return mSubjectHeader;
		}

		/**
		 * Case-insensitive prefix test with REPLY checked first: "RE: hi" gives REPLY, "fwd: x"
		 * gives FORWARD, and "Fw: x" gives NONE.
		 */
		public static HeaderType getHeaderType(String subject) {
			return StringUtils.isNullOrEmpty(subject) ? NONE :
					subject.toLowerCase().startsWith(REPLY.getSubjectHeader().toLowerCase()) ? REPLY :
							subject.toLowerCase().startsWith(FORWARD.getSubjectHeader().toLowerCase()) ? FORWARD :
									NONE;
		}


	}


}
