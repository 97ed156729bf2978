// Android build step, run by gmavenplus-plugin in generate-sources (see pom.xml).
//  1. Each resolved AAR: unpack it, put classes.jar (+ libs/*.jar) on the class path in its place,
//     keep its res/ (short <id name="x"/> rewritten for aapt v1), assets/ and package name.
//  2. Build the tiny "android" attribute package (tools/android-ext) with `aapt package -x`.
//  3. aapt: app + library resources -> target/<finalName>.ap_ and R for every library package.
//     The app's own R is dropped when a hand-written one sits in the sources.
//  4. com/android/tools/test_config.properties for Robolectric (test resources).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

String prop(String name) {
    session.userProperties.getProperty(name) ?: project.properties.getProperty(name)
}

File base = project.basedir
File target = new File(project.build.directory)
File aarWork = new File(target, 'aar')
String aapt = prop('aapt.exe') ?: 'aapt'
File frameworkRes = new File(prop('android.framework.res'))
File manifest = new File(base, prop('app.manifest')).canonicalFile
File appRes = new File(base, prop('app.res'))
File appAssets = new File(base, prop('app.assets'))

void run(List<String> cmd) {
    log.debug(cmd.join(' '))
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("failed (${p.exitValue()}): ${cmd.take(3).join(' ')} ...\n$out")
    out.readLines().findAll { !it.contains('Warning: AndroidManifest.xml already defines') }
       .each { if (it.trim()) log.debug("aapt: $it") }
}

void unzip(File zip, File dir) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            File f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// classes.jar plus libs/*.jar in one jar (first entry of a name wins).
File classesJar(File dir) {
    File classes = new File(dir, 'classes.jar')
    List<File> libs = (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }.sort()
    if (libs.isEmpty() && classes.exists()) return classes
    File merged = new File(dir, 'classes-merged.jar')
    Set<String> seen = [] as Set
    merged.withOutputStream { os ->
        new ZipOutputStream(os).withCloseable { out ->
            ([classes] + libs).findAll { it.exists() }.each { jar ->
                new ZipFile(jar).withCloseable { z ->
                    z.entries().each { ZipEntry e ->
                        if (e.directory || !seen.add(e.name)) return
                        out.putNextEntry(new ZipEntry(e.name))
                        out << z.getInputStream(e)
                        out.closeEntry()
                    }
                }
            }
        }
    }
    merged
}

// --- 1. AARs ---------------------------------------------------------------------------------
List<File> resDirs = []
List<File> assetDirs = []
Set<String> libPackages = new LinkedHashSet<>()
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(aarWork, "${a.groupId}_${a.artifactId}_${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        unzip(a.file, dir)
        // aapt v1 does not know the short form <id name="x"/>.
        (new File(dir, 'res').listFiles() ?: []).findAll { it.name.startsWith('values') }.each { vd ->
            vd.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
                String s = f.getText('UTF-8')
                String t = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                if (t != s) f.setText(t, 'UTF-8')
            }
        }
        classesJar(dir)
        stamp.text = a.file.path
    }
    File jar = new File(dir, 'classes-merged.jar').exists() ? new File(dir, 'classes-merged.jar') : classesJar(dir)
    def handler = new DefaultArtifactHandler('aar')
    handler.extension = 'jar'
    handler.language = 'java'
    handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = jar

    File res = new File(dir, 'res')
    File rtxt = new File(dir, 'R.txt')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    if (hasRes) resDirs << res
    File assets = new File(dir, 'assets')
    if (assets.isDirectory()) assetDirs << assets
    // An R class only for libraries that declare resources (R.txt), as their code reads it.
    if (rtxt.exists() ? rtxt.length() > 0 : hasRes) {
        def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
        if (m.find()) libPackages << m.group(1)
    }
}

// --- 2. tiny "android" package with attributes newer than framework-res.apk (API 29) ----------
File ext = new File(target, 'android-ext.ap_')
File extSrc = new File(base, 'tools/android-ext')
run([aapt, 'package', '-x', '-f', '-M', new File(extSrc, 'AndroidManifest.xml').path,
     '-S', new File(extSrc, 'res').path, '-F', ext.path])

// --- 3. resource package and R ------------------------------------------------------------------
String appPackage = (manifest.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
libPackages.remove(appPackage)
File mergedAssets = new File(target, 'android-assets')
mergedAssets.deleteDir()
mergedAssets.mkdirs()
(assetDirs + (appAssets.isDirectory() ? [appAssets] : [])).each { d ->
    d.eachFileRecurse { f ->
        if (f.isFile()) {
            File to = new File(mergedAssets, d.toPath().relativize(f.toPath()).toString())
            to.parentFile.mkdirs()
            to.bytes = f.bytes
        }
    }
}
File rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
File apk = new File(target, "${project.build.finalName}.ap_")
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
                    '-I', ext.path, '-I', frameworkRes.path, '-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', mergedAssets.path, '-J', rDir.path, '-F', apk.path]
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
run(cmd)

// Drop aapt's app R where a hand-written one is among the sources (its ids are pinned in public.xml).
String appRPath = appPackage.replace('.', '/') + '/R.java'
if (project.compileSourceRoots.any { new File(it, appRPath).exists() }) {
    new File(rDir, appRPath).delete()
    log.info("Using the hand-written ${appPackage}.R; aapt's copy dropped")
}
project.addCompileSourceRoot(rDir.path)

// --- 4. Robolectric's test config -------------------------------------------------------------
File testRes = new File(target, 'generated-test-resources/android')
File cfg = new File(testRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
Properties p = new Properties()
p.setProperty('android_merged_manifest', manifest.path)
p.setProperty('android_resource_apk', apk.canonicalPath)
p.setProperty('android_custom_package', appPackage)
cfg.withWriter('UTF-8') { p.store(it, 'written by tools/android-build.groovy') }
project.addTestResource(new Resource(directory: testRes.path))

log.info("Android: ${resDirs.size()} library res folders, ${libPackages.size()} R packages, ${apk.name}")
