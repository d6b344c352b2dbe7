/*
 * Parses and rewrites diary content held as one string of text, media tags and <br> breaks.
 * cutStringByImgAudioTag and getTextFromHtml split it for display and for listing media paths, and
 * removeMedia flattens it for summaries. updateContent and updateContent_local rewrite tags in
 * place after an upload or a download. Everything rests on two regexes and the
 * getAttribute/setAttribute pair, which read and write name="value" pairs inside one tag. No state
 * is kept: every method is static and returns a new string or list.
 */
package com.dorvimex.riji.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers over the diary content format: text mixed with
 *   <img local="PATH"/>  and  <audio local="PATH"/>
 * tags and <br> line breaks. After an upload a media tag also carries its server id,
 * img_gid="N" (pictures) or audio_gid="N" (audio), and its cloud address url="URL":
 *   <img local="PATH" img_gid="N" url="URL"/>
 * SyncService.checkIntegerity looks for exactly ' img_gid="N"' / ' audio_gid="N"'.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";

    private static final String BR = "<br>";

    // a whole media tag, or a line break
    private static final Pattern SEGMENT_PATTERN =
            Pattern.compile("<img\\s[^>]*?/?>|<audio\\s[^>]*?/?>|<br>");

    // a whole media tag
    private static final Pattern MEDIA_TAG_PATTERN =
            Pattern.compile("<img\\s[^>]*?/?>|<audio\\s[^>]*?/?>");

    /**
     * Splits content into its parts, in order: text runs, whole img tags, whole audio tags, and
     * each "<br>" as a part of its own. Empty text runs are left out. Never null.
     */
    public static List<String> cutStringByImgAudioTag(String content) {
        // Each find adds the text before the match, if there is any, and then the match itself;
        // the tail after the last match comes last. For example, "a<br><img local=\"p\"/>b" gives
        // "a", "<br>", the img tag, "b". A tag name must be followed by whitespace, so a bare
        // "<img>" stays inside a text run.
        List<String> list = new ArrayList<>();
        // Both null and "" give an empty list, not null.
        if (content == null || content.length() == 0) {
            return list;
        }
        Matcher m = SEGMENT_PATTERN.matcher(content);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                list.add(content.substring(last, m.start()));
            }
            list.add(m.group());
            last = m.end();
        }
        if (last < content.length()) {
            list.add(content.substring(last));
        }
        return list;
    }

    /**
     * The local path of an img tag, else null.
     */
    public static String getImgLocal(String tag) {
        // The tag is trimmed only for the prefix test, so leading spaces are allowed; the
        // attribute is then read from the untrimmed tag.
        if (tag == null || !tag.trim().startsWith("<img")) {
            return null;
        }
        return getAttribute(tag, "local");
    }

    /**
     * The local path of an audio tag, else null.
     */
    public static String getAudioLocal(String tag) {
        if (tag == null || !tag.trim().startsWith("<audio")) {
            return null;
        }
        return getAttribute(tag, "local");
    }

    /**
     * The local path of an img or audio tag; null for text and "<br>".
     */
    public static String getMediaLocal(String segment) {
        // The whole trimmed segment must be one media tag, so a text run that merely contains a
        // tag gives null.
        if (!isMediaTag(segment)) {
            return null;
        }
        return getAttribute(segment, "local");
    }

    /**
     * The cloud url of an img or audio tag (written by updateContent after an upload), else null.
     */
    public static String getMediaUrl(String segment) {
        if (!isMediaTag(segment)) {
            return null;
        }
        return getAttribute(segment, "url");
    }

    /**
     * With media = true: the local paths of all img and audio tags, in content order.
     * With media = false: the text runs (without tags and line breaks). Never null.
     */
    public static ArrayList<String> getTextFromHtml(String content, boolean media) {
        ArrayList<String> list = new ArrayList<>();
        // Segments are exactly as cut, so "<br>" is skipped in both modes. A media tag without
        // local is left out rather than adding null.
        for (String segment : cutStringByImgAudioTag(content)) {
            if (isMediaTag(segment)) {
                if (media) {
                    String local = getAttribute(segment, "local");
                    if (local != null) {
                        list.add(local);
                    }
                }
            } else if (!segment.equals(BR)) {
                if (!media) {
                    list.add(segment);
                }
            }
        }
        return list;
    }

    /**
     * The content as plain text for list summaries: media tags dropped, "<br>" as a line break.
     */
    public static String removeMedia(String content) {
        if (content == null) {
            return "";
        }
        // Tags are removed first, then each "<br>" becomes "\n": "hi<br><img local=\"p\"/>there"
        // gives "hi\nthere".
        String text = MEDIA_TAG_PATTERN.matcher(content).replaceAll("");
        return text.replace(BR, "\n");
    }

    /**
     * After an upload: in every media tag whose local path is localPath, sets the server id
     * (img_gid or audio_gid, after the tag kind) and the cloud url. local stays as it is.
     */
    public static String updateContent(String content, int mediaGlobalId, String localPath, String cloudUrl) {
        // Content comes back unchanged here, which is null when content is null.
        if (content == null || localPath == null) {
            return content;
        }
        // Every tag is copied back through appendReplacement, changed or not, and quoteReplacement
        // keeps any '$' or '\' in paths and urls literal. For example, <img local="/a.jpg"/> with
        // id 7 and url U becomes <img local="/a.jpg" img_gid="7" url="U"/>. A second upload of the
        // same path overwrites both values instead of adding them again.
        Matcher m = MEDIA_TAG_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        while (m.find()) {
            String tag = m.group();
            if (localPath.equals(getAttribute(tag, "local"))) {
                // The match always begins with "<img" or "<audio", so this picks the id attribute
                // name from the tag kind.
                String gidName = tag.startsWith("<img") ? "img_gid" : "audio_gid";
                tag = setAttribute(tag, gidName, Integer.toString(mediaGlobalId));
                if (cloudUrl != null) {
                    tag = setAttribute(tag, "url", cloudUrl);
                }
                found = true;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        // A path with no matching tag is only logged; the returned text is then identical to the
        // input.
        if (!found) {
            MyLog.i(TAG, "updateContent local path not found " + localPath);
        }
        return sb.toString();
    }

    /**
     * After a download: in every media tag carrying img_gid="N" or audio_gid="N", sets local to
     * the downloaded file's path.
     */
    public static String updateContent_local(String content, int mediaGlobalId, String localPath) {
        if (content == null || localPath == null) {
            return content;
        }
        // The id is compared as text: the tag's value must be the exact decimal form, so
        // img_gid="07" does not match id 7.
        String gid = Integer.toString(mediaGlobalId);
        Matcher m = MEDIA_TAG_PATTERN.matcher(content);
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        while (m.find()) {
            String tag = m.group();
            // An img tag is matched only on img_gid and an audio tag only on audio_gid, so the
            // same number used by both kinds is told apart.
            String gidName = tag.startsWith("<img") ? "img_gid" : "audio_gid";
            if (gid.equals(getAttribute(tag, gidName))) {
                tag = setAttribute(tag, "local", localPath);
                found = true;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        if (!found) {
            MyLog.i(TAG, "updateContent_local media_global_id not found " + mediaGlobalId);
        }
        return sb.toString();
    }

    private static boolean isMediaTag(String segment) {
        // The segment is trimmed and must match the tag pattern from its first character to its
        // last.
        return segment != null && MEDIA_TAG_PATTERN.matcher(segment.trim()).matches();
    }

    // value of name="..." inside a tag, or null
    private static String getAttribute(String tag, String name) {
        // The leading \s keeps the name from matching the end of a longer name: looking for "url"
        // does not hit "xurl=". Only double-quoted values with no '"' inside are found, and the
        // first occurrence wins.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    // sets name="value" in a tag: replaces the value if the attribute is there, else adds
    // ' name="value"' before the tag's end
    private static String setAttribute(String tag, String name, String value) {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag);
        if (m.find()) {
            // Only the text between the quotes is replaced; the name and quotes stay as they were.
            return tag.substring(0, m.start(1)) + value + tag.substring(m.end(1));
        }
        // A self-closing tag gets the new pair before "/>", any other tag before ">". The pair is
        // always a single space, the name, '=', and a double-quoted value, the form the class
        // comment gives.
        int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;
        return tag.substring(0, end) + " " + name + "=\"" + value + "\"" + tag.substring(end);
    }
}
