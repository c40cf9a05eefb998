/*
 * Checks that Path replaces only a leading ../ with the working directory's parent, keeping inner
 * ./ and .. on every call. Also checks that getRootName drops only the last extension and ignores
 * dots in folder names.
 */
package utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class PathTest {

	@Test
	public void onlyTheRelativePrefixIsReplacedOnEveryCall() {
		String parent = new File(System.getProperty("user.dir")).getParent();
		Path path = new Path("../a/./b/../c");
		assertEquals(parent + "/a/./b/../c", path.getAbsolutePath());
		assertEquals(parent + "/a/./b/../c", path.getAbsolutePath());
	}

	@Test
	public void rootNameOfANameWithoutExtensionIsTheWholeName() {
		assertEquals("file", Path.getRootName("/x.y/file"));
		assertEquals("file.tar", Path.getRootName("/x.y/file.tar.gz"));
	}
}
