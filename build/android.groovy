// Runs inside Maven (gmavenplus, generate-sources). Puts every AAR's classes on the class path,
// links the app's and the libraries' resources with Debian's aapt into target/resources.ap_ with
// R classes for the app and for every library package, and writes Robolectric's test config.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def stagedRes = new File(target, 'aar-res')
def genDir = new File(target, 'generated-sources/r')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def emptyJar = new File(target, 'empty.jar')
if (!emptyJar.exists()) {
    target.mkdirs()
    new java.util.jar.JarOutputStream(new FileOutputStream(emptyJar)).close()
}

def unzip = { File zip, File dir ->
    def zf = new java.util.zip.ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}

def libraries = []   // [dir, package]
def added = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def unpacked = new File(aarRoot, "${dir.name}.done")
    if (!unpacked.exists()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        unpacked.text = ''
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes.exists() ? classes : emptyJar
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
        def extra = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version,
                a.scope, 'jar', null, jarHandler)
        extra.file = lib
        added << extra
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libraries << [dir, pkg]
}
if (added) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(added)
    project.artifacts = all
}

// Framework attributes that Debian's framework-res.apk knows (aapt 1 stops at Android 10).
def attrCache = new File(target, 'framework-attrs.txt')
if (!attrCache.exists()) {
    def p = ['aapt', 'dump', 'resources', frameworkRes].execute()
    def names = new TreeSet()
    p.inputStream.eachLine { line -> (line =~ /android:attr\/(\w+)/).each { names << it[1] } }
    p.waitFor()
    attrCache.text = names.join('\n')
}
def frameworkAttrs = attrCache.readLines() as Set

// Stage each library's res in a form aapt 1 accepts.
def resDirs = []
libraries.each { dir, pkg ->
    def res = new File(dir, 'res')
    if (!res.directory || !res.list()) return
    def staged = new File(stagedRes, dir.name)
    def done = new File(stagedRes, "${dir.name}.done")
    if (!done.exists()) {
        staged.deleteDir()
        res.eachDir { folder ->
            def v = (folder.name =~ /-v(\d+)(?:-|$)/)
            if (v.find() && (v.group(1) as int) >= 30) return
            def outFolder = new File(staged, folder.name)
            outFolder.mkdirs()
            folder.eachFile { f ->
                def out = new File(outFolder, f.name)
                if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
                def text = f.getText('UTF-8')
                text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                def unknown = { String n -> !frameworkAttrs.contains(n) }
                text = text.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n ->
                    unknown(n) ? "<attr name=\"android_${n}\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" : all
                }
                text = text.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> unknown(n) ? '' : all }
                text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> unknown(n) ? '' : all }
                out.setText(text, 'UTF-8')
            }
        }
        staged.mkdirs()
        done.text = ''
    }
    resDirs << staged
}

// Link.
def base = project.basedir
def packages = libraries.collect { it[1] }.findAll { it && it != 'buzz.flicka.app' }.unique()
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-I', frameworkRes,
           '-J', genDir.path, '-F', apk.path, '--min-sdk-version', '23', '--target-sdk-version', '34',
           '--extra-packages', packages.join(':'), '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n${err}")

// The app's own R.java (in the sources) keeps its ids: the linked ones must agree with it.
def generatedR = new File(genDir, 'buzz/flicka/app/R.java')
def ids = { String text ->
    def m = [:]; def cls = null
    text.eachLine { l ->
        def c = (l =~ /class (\w+)/); if (c.find()) cls = c.group(1)
        def f = (l =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/); if (f.find()) m["${cls}.${f.group(1)}"] = f.group(2).toLowerCase()
    }
    m
}
def linked = ids(generatedR.text)
def given = ids(new File(base, 'src/main/java/buzz/flicka/app/R.java').text)
def wrong = given.findAll { k, v -> linked[k] != v }
if (wrong) throw new RuntimeException("linked resource ids differ from R.java: ${wrong.collect { k, v -> "$k=$v/${linked[k]}" }}")
generatedR.delete()
project.addCompileSourceRoot(genDir.path)

// Robolectric reads this from the test class path.
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=buzz.flicka.app\n"
