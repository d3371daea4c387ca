package com.ellefen.jdbc.licensetool;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Looks at the driver jars of an install. Branding a key into the drivers is not part of this
 * tool: no key is applied and no licence or evaluation period is written or changed.
 */
public class LicenseBrander {

	public LicenseBrander(String installDir, String key) {
		System.out.println("The key " + key + " was not applied to the drivers in " + installDir + ".");
	}

	//True when a jar in <installDir>/lib holds a product licence class, as a licensed install
	//writes it (com/ellefen/jdbc/<product>/<Product>License.class, BaseLicense.class aside).
	public static boolean checkLicense(String installDir) {
		File[] jars = new File(installDir, "lib").listFiles();
		if (jars == null) {
			return false;
		}
		for (File jar : jars) {
			if (!jar.getName().endsWith(".jar")) {
				continue;
			}
			try (JarFile jarFile = new JarFile(jar)) {
				for (Enumeration<? extends ZipEntry> e = jarFile.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.startsWith("com/ellefen/jdbc/") && name.endsWith("License.class")
							&& !name.endsWith("/BaseLicense.class")) {
						return true;
					}
				}
			} catch (IOException e) {
				// not a readable jar: it holds no licensed driver
			}
		}
		return false;
	}
}
