#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by exec-maven-plugin from the project root.

prepare <framework-res.apk>: patch the Kotlin Android Extensions compiler plugin for the unshaded
  compiler, unpack the AARs copied to target/aars into target/classes, link the resources with aapt
  (R.java and target/resources.ap_) and write Robolectric's test_config.properties.
merge: copy the classes kotlinc wrote to target/kotlin-classes into target/classes.
"""
import glob, os, re, shutil, struct, subprocess, sys, zipfile

T = 'target'


def patch_class(data, name):
    """Rewrites the class file's UTF-8 constants; everything after the constant pool is copied."""
    count = struct.unpack('>H', data[8:10])[0]
    out, i, n = [data[:10]], 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            size = struct.unpack('>H', data[i + 1:i + 3])[0]
            s = data[i + 3:i + 3 + size]
            s = s.replace(b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/')
            s = s.replace(b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.')
            if name.endswith('AndroidComponentRegistrar$Companion.class') and s == b'ERROR':
                s = b'WARNING'
            out.append(bytes([1]) + struct.pack('>H', len(s)) + s)
            i += 3 + size
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2,
                    17: 4, 18: 4, 19: 2, 20: 2}[tag]
            out.append(data[i:i + 1 + size])
            i += 1 + size
            n += 1 if tag in (5, 6) else 0
        n += 1
    out.append(data[i:])
    return b''.join(out)


def patch_plugin():
    src, dst = T + '/kae/kotlin-android-extensions.jar', T + '/kae/kae-patched.jar'
    if os.path.exists(dst) and os.path.getmtime(dst) >= os.path.getmtime(src):
        return
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as zout:
        for item in zin.infolist():
            data = zin.read(item.filename)
            if item.filename.endswith('.class'):
                data = patch_class(data, item.filename)
            zout.writestr(item, data)


def unpack_aars():
    """Returns (res dirs, packages with resources) of all AARs; unpacks their classes once."""
    res, packages = [], []
    stamp = T + '/aars/.unpacked'
    fresh = not os.path.exists(stamp)
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        out = T + '/aar/' + name
        if fresh or not os.path.isdir(out):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [out + '/classes.jar'] + glob.glob(out + '/libs/*.jar'):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(T + '/classes', [m for m in z.namelist() if not m.startswith('META-INF/')])
        if os.path.isdir(out + '/res'):
            res.append(out + '/res')
        rtxt = out + '/R.txt'
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            with open(out + '/AndroidManifest.xml', encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    open(stamp, 'w').close()
    return res, packages


def prepare(framework):
    patch_plugin()
    res, packages = unpack_aars()
    os.makedirs(T + '/generated-sources/r', exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', framework, '-S', 'src/main/res']
    for r in res:
        cmd += ['-S', r]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['--extra-packages', ':'.join(packages), '-J', T + '/generated-sources/r', '-F', T + '/resources.ap_']
    subprocess.run(cmd, check=True)
    conf = T + '/test-classes/com/android/tools'
    os.makedirs(conf, exist_ok=True)
    root = os.getcwd()
    with open(conf + '/test_config.properties', 'w') as f:
        f.write('android_merged_manifest=%s/src/main/AndroidManifest.xml\n' % root)
        f.write('android_resource_apk=%s/%s/resources.ap_\n' % (root, T))
        f.write('android_custom_package=com.ixleza.onedeport\n')


def merge():
    src = T + '/kotlin-classes'
    for d, _, files in os.walk(src):
        dst = os.path.join(T + '/classes', os.path.relpath(d, src))
        os.makedirs(dst, exist_ok=True)
        for f in files:
            shutil.copy2(os.path.join(d, f), dst)


if __name__ == '__main__':
    prepare(sys.argv[2]) if sys.argv[1] == 'prepare' else merge()
