package melvotra.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Utilities for converting local paths to UNC shares, for network users.
 *
 *  <p>Main method demonstrates usage.</p>
 *  @category UTILITY */
public class UncUtil {

	/** Checks whether a path lies in a share.
	 *
	 * @param path  -- the path to check
	 * @return looks in the map created by {@link #buildSharedMap()} for whether the item is in a share. */
	public static boolean isShared(final String path) throws IOException, ParseException {
		return isShared(path, buildSharedMap());
	}
	/** Checks whether a path lies in a share.
	 *
	 * @param path  -- the path to check
	 * @param map  -- the map to check against.
	 * @return whether the item starts with any of the map's local paths. */
	public static boolean isShared(String path, final Map<String, String> map) {
		// A path with no backslash, such as "Y:", becomes "Y:\" so it can match a key ending in a
		// backslash.
		if (!path.contains("\\")) path += "\\";
		final Iterator<String> pathDirs = map.keySet().iterator();
		while (pathDirs.hasNext()) {
			// Any matching key is enough here, so key order does not matter.
			if (!startsWithKey(path, pathDirs.next())) continue;
			return true;
		}
		return false;
	}

	/** Checks whether a path lies in an admin share.
	 *
	 * @param path  -- the path to check
	 * @return looks in the map created by {@link #buildSharedMap()} for whether the item is in an admin share. */
	public static boolean isInAdminShare(final String path) throws IOException, ParseException {
		return isInAdminShare(path, buildSharedMap());
	}
	/** Checks whether a path lies in an admin share.
	 *
	 * @param path  -- the path to check
	 * @param map  -- the map to check against.
	 * @return whether the longest matching local path maps to an admin ('$') share. */
	public static boolean isInAdminShare(final String path, final Map<String, String> map) {
		// longest local paths first, so the most specific match decides
		final List<String> keyUncList = new ArrayList<>(map.keySet());
		Collections.sort(keyUncList, new LengthSorter());
		for (int i = 0; i < keyUncList.size(); i++) {
			final String uncPath = map.get(keyUncList.get(i));
			if (startsWithKey(path, keyUncList.get(i))) {
				return uncPath.contains("$");
			}
		}
		return false;
	}

	/** Converts a local path to its UNC form.
	 *
	 * @param path  -- the path to check
	 * @return looks in the map created by {@link #buildSharedMap()} and substitutes this file's full UNC path. */
	public static String convertToUnc(final String path) throws IOException, ParseException {
		return convertToUnc(path, buildSharedMap());
	}
	/** Converts a local path to its UNC form, preferring non-admin shares.
	 * @param path  -- the path to check
	 * @param map  -- the map to check against.
	 * @return the path with its longest matching local prefix replaced by the UNC path, or the path unchanged if none matches. */
	public static String convertToUnc(String path, final Map<String, String> map) {
		if (!path.contains("\\")) path += "\\";
		final List<String> keyUncList = new ArrayList<>(map.keySet());
		// Longest keys first, so "C:\data\sub" is tried before "C:\data" and the most specific
		// prefix is used.
		Collections.sort(keyUncList, new LengthSorter());
		for (int i = 0; i < keyUncList.size(); i++) {
			final String key = keyUncList.get(i);

			if (!startsWithKey(path, key)) continue;
			final String uncPath = map.get(key);
			// The first pass skips admin ('$') shares, so a normal share wins even when an admin
			// share has a longer match.
			if (uncPath.contains("$")) continue;
			// With key "D:\" mapped to "\\host\d" and path "D:\a\b", the result is "\\host\d" +
			// "\" + "a\b", giving "\\host\d\a\b". The separator is added only when the key
			// supplies one and the UNC path lacks it.
			return uncPath + (key.endsWith("\\") && !uncPath.endsWith("\\") ? "\\" : "") + path.substring(key.length());
		}
		// Second pass: if only admin shares match, the longest of them is used.
		for (int i = 0; i < keyUncList.size(); i++) {
			final String key = keyUncList.get(i);

			if (!startsWithKey(path, key)) continue;
			return map.get(key) + (key.endsWith("\\") && !map.get(key).endsWith("\\") ? "\\" : "") + path.substring(key.length());
		}
		// No match leaves the path unchanged, but possibly with a trailing backslash added above.
		return path;
	}

	/** @return whether the path starts with the key (ignoring case, as Windows paths do) at a path boundary: the whole path, a key ending in a backslash, or a backslash right after the key. */
	private static boolean startsWithKey(final String path, final String key) {
		// With key "C:\data", "C:\data\x" matches and "C:\database" does not, since the character
		// after the key must be a backslash.
		return path.regionMatches(true, 0, key, 0, key.length()) && (path.length() == key.length() || key.endsWith("\\") || path.charAt(key.length()) == '\\');
	}

	/** Builds a map from local share paths and mapped drives to their UNC paths.*/
	public static Map<String, String> buildSharedMap() throws IOException, ParseException {
		final HashMap<String, String> map = new HashMap<>();
		// Local shares are keyed by their folder path, and the value becomes "\\" + this host's
		// name + "\" + share name.
		doCommand(map, "powershell.exe get-WmiObject -class Win32_Share | select Name, Path | ConvertTo-Json", "Path", "Name", true);
		// Mapped drives are keyed by drive name, such as "Y:", and the value is the provider path
		// as reported.
		doCommand(map, "powershell.exe get-WmiObject -class Win32_MappedLogicalDisk | select Name, ProviderName | ConvertTo-Json", "Name", "ProviderName", false);
		return map;
	}
	private static void doCommand(Map<String,String> map, String commandLine, String keyAttr, String valAttr, boolean hostnamePrepend) throws IOException, ParseException {
		final String hostname = getHostname();
		final JSONParser parser = new JSONParser();
		final Process process = Runtime.getRuntime().exec(commandLine);
		final InputStream output = process.getInputStream();
		JSONObject jsonObject = null;
		// The whole output is read before the process is destroyed; destroying it first could cut
		// the output short. The bytes are decoded with the platform default charset.
		final String text = new String(output.readAllBytes()).trim();
		process.destroy(); // ends the process and closes its streams
		// No output, meaning nothing to list, is treated as an empty array instead of a parse
		// error.
		final Object parsed = text.isEmpty() ? new JSONArray() : parser.parse(text);
		// ConvertTo-Json emits a bare object for a single result and an array otherwise; both are
		// handled as a list.
		final List<?> entries = parsed instanceof JSONObject ? List.of(parsed) : (List<?>) parsed;
		for (final Object o : entries)
		 {
			 jsonObject = (JSONObject) o;

			 final String key = jsonObject.get(keyAttr).toString();
			 final String val = jsonObject.get(valAttr).toString();
			 // Entries with an empty key are skipped so they cannot match every path.
			 if (key.isEmpty()) continue;
			 if (hostnamePrepend) map.put(key, String.format("\\\\%s\\%s", hostname, val));
			 else map.put(key, val);
		}
	}

	private static String getHostname() throws IOException {
		final InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostName();
	}

	public static void main(final String[] args) {
		final String path = "Y:\\multi_mesh.psm";
		try {
			if (isShared(path)) System.out.println("This folder is shared! Lucky you.");
			else System.out.println("This folder isn't shared.");
			if (isInAdminShare(path)) System.out.println("Oops. This requires admin access. Are you famous enough?");
			else System.out.println("This folder is shared with everyone; you're good to go!");

			final String converted = convertToUnc(path);
			if (converted.equals(path)) System.out.println("The conversion didn't work. Boo.");
			else System.out.printf("Wowzers! You converted %s to UNC. It now says: %s", path, converted);
		} catch (final Exception e) {  e.printStackTrace(); }
	}


	private static class LengthSorter implements Comparator<Object> {
		@Override
		public int compare(final Object o1, final Object o2) {
			// Longest string first; equal strings compare as 0. Different strings of the same
			// length also compare as 0, so their relative order is not fixed.
			if (o1.equals(o2)) return 0;
			return Integer.compare(((String) o2).length(), ((String) o1).length());
		}
	}
}
