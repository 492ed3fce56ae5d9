/*
 * Checks that UncUtil rewrites local Windows paths into UNC paths from a map of local prefixes to
 * share roots. The longest prefix that ends at a path boundary wins, and a path under no share
 * comes back unchanged. isInAdminShare and isShared are checked against the same maps. The last
 * test builds the map from the local machine's share listing and expects local shares under the
 * host's own name.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** UNC paths. buildSharedMap needs stubs/powershell first on PATH (the build sets it). */
class UncUtilTest {
	/**
	 * C:\Data and C:\ overlap, so some paths match two keys; the drive Y: key has no trailing
	 * separator.
	 */
	private static final Map<String, String> MAP = Map.of("C:\\Data", "\\\\PC1\\Data", "C:\\", "\\\\PC1\\C$",
			"Y:", "\\\\srv\\proj", "D:\\", "\\\\PC1\\D");

	@Test
	void convertsPathsByTheLongestShare() {
		// Both C:\ (3 chars) and C:\Data (7 chars) match; the longer key wins, so only \a.txt is
		// appended to \\PC1\Data.
		assertEquals("\\\\PC1\\Data\\a.txt", UncUtil.convertToUnc("C:\\Data\\a.txt", MAP));
		// drive-root share: the separator after the key is kept
		assertEquals("\\\\PC1\\C$\\Other\\b.txt", UncUtil.convertToUnc("C:\\Other\\b.txt", MAP));
		// With key D:\, the remainder p gets its separator back, which gives \\PC1\D\p.
		assertEquals("\\\\PC1\\D\\p", UncUtil.convertToUnc("D:\\p", MAP));
		// With key Y: and no separator, the remainder \m.psm is appended as is.
		assertEquals("\\\\srv\\proj\\m.psm", UncUtil.convertToUnc("Y:\\m.psm", MAP));
		assertEquals("E:\\x", UncUtil.convertToUnc("E:\\x", MAP));
		// The path is reached only through the C$ drive-root entry, so it counts as an admin
		// share; C:\Data\a.txt is covered by its own share and does not.
		assertTrue(UncUtil.isInAdminShare("C:\\Other\\b.txt", MAP));
		assertFalse(UncUtil.isInAdminShare("C:\\Data\\a.txt", MAP));
		assertTrue(UncUtil.isShared("Y:\\m.psm", MAP));
		assertFalse(UncUtil.isShared("E:\\x", MAP));
	}

	@Test
	void matchesSharesAtPathBoundariesOnly() {
		final Map<String, String> map = Map.of("C:\\Users\\Public", "\\\\vm\\Public", "C:\\", "\\\\vm\\C$");
		// C:\Users\PublicOld starts with the text C:\Users\Public, but the next character is O,
		// not a separator, so the C:\ share is used.
		assertEquals("\\\\vm\\C$\\Users\\PublicOld\\a.txt", UncUtil.convertToUnc("C:\\Users\\PublicOld\\a.txt", map));
		assertTrue(UncUtil.isInAdminShare("C:\\Users\\PublicOld\\a.txt", map));
		assertFalse(UncUtil.isShared("D:\\Users\\PublicOld", Map.of("D:\\Users\\Public", "\\\\vm\\P")));
	}

	@Test
	void sortsManySharesOfEqualLength() {
		final Map<String, String> map = new HashMap<>();
		// Keys come out as C:\Sx0, C:\S1, C:\S2, C:\S3, C:\Sx4 and so on, so many keys have equal
		// length; the E: path matches none of them.
		for (int i = 0; i < 40; i++) map.put("C:\\S" + (i % 4 == 0 ? "x" + i : i), "\\\\vm\\S" + i);
		assertEquals("E:\\Users\\x\\cv.pdf", UncUtil.convertToUnc("E:\\Users\\x\\cv.pdf", map));
	}

	@Test
	void buildsTheMapFromPowershell() throws Exception {
		// stubs/powershell/shares.txt: four shares (IPC$ without a path) and a single mapped drive,
		// which PowerShell prints as one object, not an array
		final String host = InetAddress.getLocalHost().getHostName();
		final Map<String, String> map = UncUtil.buildSharedMap();
		// IPC$ is left out because it has no local path, and the single mapped drive still shows
		// up as Y:.
		assertEquals(Map.of("C:\\Windows", "\\\\" + host + "\\ADMIN$", "C:\\", "\\\\" + host + "\\C$",
				"C:\\Data", "\\\\" + host + "\\Data", "Y:", "\\\\srv\\proj"), map);
		assertEquals("\\\\" + host + "\\Data\\a.txt", UncUtil.convertToUnc("C:\\Data\\a.txt", map));
	}
}
