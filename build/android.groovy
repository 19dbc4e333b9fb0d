// Build step run by gmavenplus in generate-sources (see pom.xml). Maven has no Android plugin here, so this:
//  1. unpacks each resolved AAR and puts its classes.jar on the class path in place of the .aar;
//  2. compiles the app's res/ together with the libraries' res/ using Debian's aapt (v1) into one resources APK,
//     writing R classes for the library packages (the app's own R stays src/main/java/se/dradatec/R.java);
//  3. writes com/android/tools/test_config.properties, which tells Robolectric where the APK and manifest are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['android.framework.res']
def unpacked = new File(target, 'aar')
def cleanRes = new File(target, 'aar-res')
def rDir = new File(target, 'generated-sources/r')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { out -> out << z.getInputStream(e) }
        }
    }
}

// aapt v1 reads neither aapt2's <id name=".."/> form, android:lStar, nor qualifiers newer than v29.
def copyRes = { File from, File to ->
    from.eachDir { dir ->
        def v = (dir.name =~ /-v(\d+)/)
        if (v.find() && (v.group(1) as int) > 29) return
        dir.eachFile { f ->
            def out = new File(to, "${dir.name}/${f.name}")
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                out.text = f.readLines('UTF-8').findAll { !it.contains('android:lStar') }
                        .collect { it.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>') }
                        .join('\n')
            } else {
                out.bytes = f.bytes
            }
        }
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resArgs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(unpacked, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.directory && rTxt.exists() && rTxt.length() > 0) {
        def clean = new File(cleanRes, dir.name)
        if (!clean.exists()) { clean.mkdirs(); copyRes(res, clean) }
        resArgs += ['-S', clean.path]
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
}

def apk = new File(target, 'resources.ap_')
def assets = new File(target, 'assets')
assets.mkdirs()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-S', new File(base, 'src/main/res').path] +
        resArgs + ['-I', frameworkRes, '-A', assets.path, '-F', apk.path, '-J', rDir.path,
                   '--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
new File(rDir, 'se/dradatec/R.java').delete()
project.addCompileSourceRoot(rDir.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${assets.path}
android_custom_package=se.dradatec
"""
