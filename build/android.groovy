// Android part of the build: AARs unpacked and put on the class paths, resources linked by
// Debian's aapt into ru.lornelix.client.R and the libraries' R classes, Robolectric's config.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def gen = new File(target, 'generated-sources/r')
def symbols = new File(target, 'symbols')
def apk = new File(target, 'resources.ap_')
def appPackage = 'ru.lornelix.client'

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// aapt v1 refuses a few forms that aapt2 accepts in library resources
def fixRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text
        if (f.parentFile.name.startsWith('values')) {
            fixed = fixed.replaceAll(/<id\s+name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<id\s+name="([^"]*)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr\b[^>]*>/) { String tag -> tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag }
        } else {
            fixed = fixed.replace('"@id/', '"@+id/')
        }
        if (fixed != text) f.write(fixed, 'UTF-8')
    }
}

def libs = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    def done = new File(dir, '.unpacked')
    if (!done.exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.directory) fixRes(res)
        done.text = a.file.path
    }
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    a.artifactHandler = handler
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    libs << [pkg: pkg, res: new File(dir, 'res'), rtxt: new File(dir, 'R.txt')]
}

def stamp = new File(target, 'r.stamp')
def inputs = [new File(base, 'src/main/AndroidManifest.xml'), new File(base, 'pom.xml')]
new File(base, 'src/main/res').eachFileRecurse { inputs << it }
def newest = inputs.collect { it.lastModified() }.max()
if (!stamp.exists() || stamp.lastModified() < newest || !new File(gen, 'ru').exists()) {
    gen.deleteDir(); gen.mkdirs(); symbols.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(base, 'src/main/AndroidManifest.xml').path,
               '-I', project.properties['framework.res'],
               '-J', gen.path, '-F', apk.path, '--custom-package', appPackage,
               '--output-text-symbols', symbols.path,
               '-S', new File(base, 'src/main/res').path]
    libs.findAll { it.res.directory }.each { cmd += ['-S', it.res.path] }
    def p = cmd.execute()
    def err = new StringBuffer()
    p.consumeProcessOutput(err, err)
    if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

    // each library's R from its own symbols, with the values the app's linking gave
    def values = [:]
    new File(symbols, 'R.txt').eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (m) values["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
    }
    def byPackage = [:].withDefault { [:].withDefault { new LinkedHashSet() } }
    libs.each { lib ->
        if (lib.pkg == appPackage || !lib.rtxt.exists()) return
        lib.rtxt.eachLine { line ->
            def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
            if (m) byPackage[lib.pkg][m[0][1]] << m[0][2]
        }
    }
    byPackage.each { pkg, types ->
        def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
        types.each { type, names ->
            sb << "    public static final class ${type} {\n"
            names.each { name ->
                def v = values["${type} ${name}"]
                if (v) sb << "        public static final ${v[0]} ${name} = ${v[0] == 'int[]' ? v[1] : v[1]};\n"
            }
            sb << "    }\n"
        }
        sb << "}\n"
        def out = new File(gen, pkg.replace('.', '/') + '/R.java')
        out.parentFile.mkdirs()
        out.write(sb.toString(), 'UTF-8')
    }
    stamp.text = ''
}
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/java').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
new File(target, 'tmp').mkdirs()
