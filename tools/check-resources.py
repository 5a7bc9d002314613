#!/usr/bin/env python3
"""Scan src/main/java for R.<type>.<name> references of the app's R classes
(ru.zenrenix.taxophone.R and ru.alneria.sdk.R, both made from src/main/res)
and report every one that has no resource under src/main/res.
Usage: python3 tools/check-resources.py   (exit 1 if any is missing)"""
import os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, 'src/main/java')
RES = os.path.join(ROOT, 'src/main/res')
OURS = ('ru.zenrenix.taxophone.R', 'ru.alneria.sdk.R')
ANDROID = '{http://schemas.android.com/apk/res/android}'

COMMENT = re.compile(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\\n])*"', re.S)
REF = re.compile(r'(?<![\w$])((?:[a-z_][\w]*\.)*)R\.(\w+)\.(\w+)')
IMPORT = re.compile(r'^\s*import\s+([\w.]+)\.R\s*;?\s*$', re.M)
PACKAGE = re.compile(r'^\s*package\s+([\w.]+)', re.M)


def strip(src):
    # drop comments, keep string literals
    return COMMENT.sub(lambda m: m.group(0) if m.group(0).startswith('"') else ' ', src)


def refs():
    """Yield (file, line, type, name) for every reference of our R classes."""
    for d, _, files in os.walk(JAVA):
        for f in files:
            if not f.endswith(('.java', '.kt')):
                continue
            p = os.path.join(d, f)
            src = strip(open(p, encoding='utf-8', errors='replace').read())
            imp = IMPORT.findall(src)
            pkg = PACKAGE.search(src)
            bare = imp[0] + '.R' if imp else (pkg.group(1) + '.R' if pkg else 'R')
            for m in REF.finditer(src):
                owner = (m.group(1) + 'R') if m.group(1) else bare
                if owner not in OURS:
                    continue
                t = 'id' if m.group(2) == 'ViewIds' else m.group(2)
                line = src.count('\n', 0, m.start()) + 1
                yield os.path.relpath(p, JAVA), line, t, m.group(3)


def resources():
    have = set()
    if not os.path.isdir(RES):
        return have
    for d in os.listdir(RES):
        t = d.split('-')[0]
        for f in os.listdir(os.path.join(RES, d)):
            p = os.path.join(RES, d, f)
            if t != 'values':
                have.add((t, f.split('.')[0]))
                if f.endswith('.xml'):  # @+id/ in layouts, menus, drawables
                    for m in re.finditer(r'@\+id/(\w+)', open(p, encoding='utf-8').read()):
                        have.add(('id', m.group(1)))
                continue
            for e in ET.parse(p).getroot():
                n = e.get('name')
                tag = e.tag
                if tag == 'item':
                    tag = e.get('type')
                elif tag in ('string-array', 'integer-array'):
                    tag = 'array'
                elif tag == 'declare-styleable':
                    have.add(('styleable', n))
                    for a in e.findall('attr'):
                        an = a.get('name')
                        have.add(('styleable', n + '_' + an.replace(':', '_')))
                        if not an.startswith('android:'):
                            have.add(('attr', an))
                    continue
                have.add((tag, n.replace('.', '_')))
    return have


def main():
    have = resources()
    seen, missing = set(), {}
    for f, line, t, n in refs():
        seen.add((t, n))
        if (t, n) not in have:
            missing.setdefault((t, n), []).append('%s:%d' % (f, line))
    for (t, n), where in sorted(missing.items()):
        print('missing R.%s.%s  (%s%s)' % (t, n, where[0], ' +%d' % (len(where) - 1) if len(where) > 1 else ''))
    print('%d distinct references, %d missing' % (len(seen), len(missing)))
    return 1 if missing else 0


if __name__ == '__main__':
    sys.exit(main())
