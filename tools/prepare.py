#!/usr/bin/env python3
"""Prepares what Maven cannot do for an Android app: it unpacks the AARs that android-libs/pom.xml
resolves (their classes become the android-libs jar, their res/ folders go to aapt), installs that
jar, links src/main/res with the libraries' resources through Debian's aapt into
target/resources.ap_, writes R.java for the app, for ru.alneria.sdk and for every library package,
and the test_config.properties through which Robolectric finds the manifest and resources.

Run from the project root: python3 tools/prepare.py
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIBS = os.path.join(ROOT, 'android-libs')
LIBS_TARGET = os.path.join(LIBS, 'target')
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'ru.zenrenix.taxophone'
# Packages whose R the project's own sources import: they get a full copy of the app's R.
SOURCE_R_PACKAGES = ['ru.alneria.sdk', 'androidx.constraintlayout.widget']


def run(cmd, **kw):
    print('+ ' + ' '.join(cmd), flush=True)
    subprocess.run(cmd, check=True, **kw)


def list_aars():
    out = os.path.join(LIBS_TARGET, 'aars.txt')
    os.makedirs(LIBS_TARGET, exist_ok=True)
    run(['mvn', '-q', '-B', '-f', os.path.join(LIBS, 'pom.xml'), 'dependency:list',
         '-DincludeTypes=aar', '-DoutputAbsoluteArtifactFilename=true', '-DoutputFile=' + out])
    aars = []
    for line in open(out):
        m = re.match(r'\s*([^:\s]+):([^:]+):aar:([^:]+):([^:]+):(.+\.aar)\s*$', line)
        if m:
            aars.append((m.group(1), m.group(2), m.group(5)))
    return sorted(aars)


def rewrite_values(text, macros):
    """Rewrites the syntax of newer AARs that aapt v1 rejects; a macro's uses get its value."""
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<macro\b[^>]*/>', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), '@null'), text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<attr\b[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)) if 'name="android:' in m.group(0) else m.group(0), text)
    text = re.sub(r'<item name="android:lStar"', '<item name="android_lStar"', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<dimen name="[^"]+">-?[0-9.]+)%(</dimen>)', r'\1dp\2', text)
    return text


def version_qualifier(folder):
    m = re.search(r'-v(\d+)(?:$|-)', folder)
    return int(m.group(1)) if m else 0


def unpack(aars):
    stamp_text = '\n'.join(p for _, _, p in aars) + open(os.path.join(LIBS, 'pom.xml')).read()
    stamp = os.path.join(LIBS_TARGET, 'unpacked.stamp')
    digest = hashlib.sha1(stamp_text.encode()).hexdigest()
    res_root = os.path.join(LIBS_TARGET, 'aar-res')
    packages = os.path.join(LIBS_TARGET, 'aar-packages.txt')
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    classes = os.path.join(LIBS_TARGET, 'classes')
    shutil.rmtree(classes, ignore_errors=True)
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes)
    os.makedirs(res_root)
    pkgs = []
    for group, artifact, path in aars:
        with zipfile.ZipFile(path) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8', 'replace')
            m = re.search(r'package="([^"]+)"', manifest)
            if m:
                pkgs.append(m.group(1))
            jars = [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
            for j in jars:
                tmp = os.path.join(LIBS_TARGET, 'tmp.jar')
                with open(tmp, 'wb') as f:
                    f.write(z.read(j))
                with zipfile.ZipFile(tmp) as cj:
                    for n in cj.namelist():
                        if n.endswith('/') or n.startswith('META-INF/') and not n.endswith('.kotlin_module'):
                            continue
                        dest = os.path.join(classes, n)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, 'wb') as f:
                            f.write(cj.read(n))
                os.remove(tmp)
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if not res:
                continue
            out = os.path.join(res_root, group + '.' + artifact)
            macros = {}
            for n in res:
                if n.endswith('.xml') and n.split('/')[1].startswith('values'):
                    for name, value in re.findall(r'<macro name="([^"]+)"\s*>(.*?)</macro>', z.read(n).decode('utf-8'), re.S):
                        macros[name] = value.strip()
            for n in res:
                folder = n.split('/')[1]
                if version_qualifier(folder) >= 30:
                    continue  # aapt's framework is API 29; nothing else refers to these
                data = z.read(n)
                if n.endswith('.xml'):
                    data = rewrite_values(data.decode('utf-8'), macros).encode('utf-8')
                    if folder.startswith('layout'):
                        # aapt v1 rejects a forward @id/ reference: make each one declare the id.
                        data = re.sub(rb'"@id/', b'"@+id/', data)
                dest = os.path.join(out, n[len('res/'):])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, 'wb') as f:
                    f.write(data)
    with open(packages, 'w') as f:
        f.write('\n'.join(sorted(set(pkgs))) + '\n')
    run(['mvn', '-q', '-B', '-f', os.path.join(LIBS, 'pom.xml'), 'install', '-DskipTests'])
    with open(stamp, 'w') as f:
        f.write(digest)


def link_resources(aars):
    res_root = os.path.join(LIBS_TARGET, 'aar-res')
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(TARGET, 'resources.ap_'),
           '--extra-packages', ':'.join(SOURCE_R_PACKAGES)]
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    if os.path.isdir(app_res):
        cmd += ['-S', app_res]
    for group, artifact, _ in aars:
        d = os.path.join(res_root, group + '.' + artifact)
        if os.path.isdir(d):
            cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    run(cmd)
    app_r = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    text = open(app_r).read()
    # The libraries' R classes below extend the app's inner classes.
    text = text.replace('public static final class ', 'public static class ')
    with open(app_r, 'w') as f:
        f.write(text)
    types = re.findall(r'public static class (\w+) \{', text)
    for pkg in open(os.path.join(LIBS_TARGET, 'aar-packages.txt')).read().split():
        if pkg in SOURCE_R_PACKAGES or pkg == APP_PACKAGE:
            continue
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (t, APP_PACKAGE, t) for t in types)
        path = os.path.join(gen, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))
    config = os.path.join(TARGET, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    aars = list_aars()
    unpack(aars)
    link_resources(aars)


if __name__ == '__main__':
    sys.exit(main())
