#!/usr/bin/env python3
"""Compiles Java and Kotlin sources outside the Maven build and counts the errors per file.

  python3 tools/full_compile.py            every source under src/main/java but the numbered
                                           pieces (A.2.java ...): errors per file, per part of
                                           ../shared/survey/parts.md, and a total; never fails.
  python3 tools/full_compile.py --prune    the same, but Kotlin files that fail are left out
                                           (keeping their errors) until the rest of Kotlin
                                           compiles, so that Java errors are real ones.
  python3 tools/full_compile.py --grow     adds to tools/include.txt every file that compiles
                                           together with what is there, and drops a listed file
                                           that no longer does (it says which).
  python3 tools/full_compile.py --grow DIR...  the same, trying only the files under DIR....

Needs tools/prepare.py to have run (android-libs installed, R generated). The report is written to
target/full-compile/report.txt; the summary goes to standard output.
"""
import fcntl
import fnmatch
import os
import re
import subprocess
import sys
import time
import shutil

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java')
# FULL_COMPILE_OUT lets several people run it side by side, each with its own output folder.
OUT = os.environ.get('FULL_COMPILE_OUT') or os.path.join(ROOT, 'target', 'full-compile')
INCLUDE = os.path.join(ROOT, 'tools', 'include.txt')
EXTRA_ROOTS = [os.path.join(ROOT, 'target', 'generated-sources', 'r'), os.path.join(ROOT, 'stubs', 'java')]
PARTS = os.path.join(ROOT, '..', 'shared', 'survey', 'parts.md')
PIECE = re.compile(r'\.\d+\.(java|kt)$')
LEFT_OUT = os.path.join(ROOT, 'tools', 'left-out.txt')


def left_out():
    if not os.path.exists(LEFT_OUT):
        return set()
    return {l.strip() for l in open(LEFT_OUT) if l.strip() and not l.startswith('#')}


def mvn_classpath(pom, out):
    newest = max(os.path.getmtime(pom), os.path.getmtime(os.path.join(ROOT, 'android-libs', 'pom.xml')))
    if not os.path.exists(out) or os.path.getmtime(out) < newest:
        subprocess.run(['mvn', '-q', '-B', '-f', pom, 'dependency:build-classpath',
                        '-Dmdep.outputFile=' + out], check=True, stdout=subprocess.DEVNULL)
    # AARs are zips that the compilers would read as jars; their classes are in android-libs.
    return ':'.join(e for e in open(out).read().strip().split(':') if not e.endswith('.aar'))


def sources(root):
    found = []
    for d, _, files in os.walk(root):
        for f in files:
            if f.endswith(('.java', '.kt')) and not PIECE.search(f):
                found.append(os.path.relpath(os.path.join(d, f), root))
    return sorted(found)


def slot():
    """Holds one of three machine-wide slots, so that side-by-side runs share the memory."""
    while True:
        for i in range(3):
            f = open('/tmp/full-compile-slot-%d' % i, 'w')
            try:
                fcntl.flock(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(2)


def compile_files(rel_files):
    """Returns {relative path: [error lines]} for the files under src/main/java."""
    for attempt in range(3):
        held = slot()
        try:
            rel_files = [f for f in rel_files if os.path.exists(os.path.join(SRC, f))]
            errors = compile_in_slot(rel_files)
        finally:
            held.close()
        # A compiler that stopped before it read the sources (a file deleted while it ran, say)
        # names no file: its count would be meaningless, so run it again.
        fatal = [l for l in open(os.path.join(OUT, 'compile.log')) if re.match(r'(error|exception|e): ', l)]
        if not fatal:
            return errors
        print('compiler stopped early (%s); running again' % fatal[0].strip())
    raise SystemExit('the compilers stopped early three times; see ' + os.path.join(OUT, 'compile.log'))


def compile_in_slot(rel_files):
    os.makedirs(OUT, exist_ok=True)
    cp = mvn_classpath(os.path.join(ROOT, 'pom.xml'), os.path.join(OUT, 'classpath.txt'))
    kc = mvn_classpath(os.path.join(ROOT, 'tools', 'kotlinc', 'pom.xml'), os.path.join(OUT, 'kotlinc-classpath.txt'))
    files = [os.path.join(SRC, f) for f in rel_files]
    for r in EXTRA_ROOTS:
        files += [os.path.join(r, f) for f in sources(r)]
    errors = {f: [] for f in rel_files}
    shutil.rmtree(os.path.join(OUT, 'kt'), ignore_errors=True)
    kt_out = os.path.join(OUT, 'kt')
    os.makedirs(kt_out)
    log = []
    if any(f.endswith('.kt') for f in files):
        args = os.path.join(OUT, 'kotlinc.args')
        with open(args, 'w') as a:
            a.write('-no-stdlib\n-no-reflect\n-jvm-target\n17\n-Xjvm-default=all-compatibility\n-Xnullability-annotations=@android.annotation:warn\n-nowarn\n')
            a.write('-cp\n' + cp + '\n-d\n' + kt_out + '\n')
            a.write('\n'.join(files) + '\n')
        r = subprocess.run(['java', '-Xmx6g', '-cp', kc, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '@' + args],
                           capture_output=True, text=True, cwd=ROOT)
        log.append(r.stdout + r.stderr)
    java = [f for f in files if f.endswith('.java')]
    if java:
        args = os.path.join(OUT, 'javac.args')
        with open(args, 'w') as a:
            a.write('-proc:none\n-nowarn\n-encoding\nUTF-8\n-Xmaxerrs\n1000000\n-XDshould-stop.ifError=FLOW\n')
            a.write('-d\n' + os.path.join(OUT, 'java-classes') + '\n-cp\n' + cp + ':' + kt_out + '\n')
            a.write('\n'.join(java) + '\n')
        r = subprocess.run(['javac', '-J-Xmx4g', '@' + args], capture_output=True, text=True)
        log.append(r.stdout + r.stderr)
    text = '\n'.join(log)
    with open(os.path.join(OUT, 'compile.log'), 'w') as f:
        f.write(text)
    pattern = re.compile(r'^(?:e: )?(?:file://)?([^\s:]+\.(?:java|kt)):(\d+)(?::\d+)?:? (?:error:)?\s*(.*)$')
    for line in text.splitlines():
        m = pattern.match(line)
        if not m or 'warning:' in line[:200] and 'error' not in line[:200]:
            continue
        path = os.path.normpath(os.path.join(ROOT, m.group(1)))
        if path.startswith(SRC + os.sep):
            errors.setdefault(os.path.relpath(path, SRC), []).append(line)
        else:
            errors.setdefault(path, []).append(line)
    return errors


def compile_pruned(rel_files, rounds=6):
    """Like compile_files, but leaves out the Kotlin files that fail until kotlinc succeeds, so
    that javac sees the Kotlin classes that do compile. A left-out file keeps its own errors."""
    errors = compile_files(rel_files)
    kept = list(rel_files)
    for _ in range(rounds):
        failing = {f for f in kept if f.endswith('.kt') and errors.get(f)}
        if not failing:
            break
        kept = [f for f in kept if f not in failing]
        again = compile_files(kept)
        for f in failing:
            again[f] = errors[f]
        for f in set(rel_files) - set(kept) - failing:
            again[f] = errors.get(f, [])
        errors = again
    return errors


def part_patterns():
    parts = []
    if not os.path.exists(PARTS):
        return parts
    current = None
    for line in open(PARTS):
        m = re.match(r'### (P\d\d)', line)
        if m:
            current = m.group(1)
        m = re.match(r'- files: (.*)', line)
        if m and current:
            pats = []
            for g in re.findall(r'`([^`]+)`', m.group(1)):
                g = g.replace('ZR/', 'ru/zenrenix/taxophone/')
                pats += expand(g)
            parts.append((current, pats))
    return parts


def expand(g):
    m = re.search(r'\{([^{}]*)\}', g)
    if not m:
        return [g]
    out = []
    for alt in m.group(1).split(','):
        out += expand(g[:m.start()] + alt + g[m.end():])
    return out


def part_of(path, parts):
    for name, pats in parts:
        for p in pats:
            if p.endswith('/**'):
                if path.startswith(p[:-2]):
                    return name
            elif fnmatch.fnmatch(path, p) and path.count('/') == p.count('/'):
                return name
    return 'other'


def report():
    rel = [f for f in sources(SRC) if f not in left_out()]
    errors = compile_pruned(rel) if '--prune' in sys.argv else compile_files(rel)
    parts = part_patterns()
    per_part = {}
    lines = []
    total = 0
    bad = 0
    for f in rel:
        n = len(errors.get(f, []))
        p = part_of(f, parts)
        c = per_part.setdefault(p, [0, 0, 0])
        c[0] += 1
        c[1] += n
        c[2] += 1 if n else 0
        total += n
        bad += 1 if n else 0
        if n:
            lines.append('%6d  %s  %s' % (n, p, f))
    other = [k for k in errors if k not in set(rel) and errors[k]]
    with open(os.path.join(OUT, 'report.txt'), 'w') as out:
        out.write('\n'.join(sorted(lines, key=lambda l: -int(l.split()[0]))) + '\n')
        for k in other:
            out.write('%6d  (outside src/main/java)  %s\n' % (len(errors[k]), k))
    print('Full compile: %d files, %d with errors, %d errors in all (%d files left out: tools/left-out.txt)'
          % (len(rel), bad, total, len(left_out())))
    for p in sorted(per_part):
        c = per_part[p]
        print('  %-6s %4d files  %4d with errors  %6d errors' % (p, c[0], c[2], c[1]))
    for k in other:
        print('  outside src/main/java: %d errors in %s' % (len(errors[k]), k))
    print('Per file: %s; log: %s' % (os.path.join(OUT, 'report.txt'), os.path.join(OUT, 'compile.log')))


def grow():
    current = [l.strip() for l in open(INCLUDE) if l.strip() and not l.startswith('#')] if os.path.exists(INCLUDE) else []
    rel = [f for f in sources(SRC) if f not in left_out()]
    prefixes = [a for a in sys.argv[2:] if not a.startswith('--')]
    if prefixes:
        # --grow FOLDER...: try just the files under those folders, without a full compile first.
        candidates = set(current) | {f for f in rel if any(f.startswith(p) for p in prefixes)}
    else:
        errors = compile_pruned(rel)
        candidates = set(current) | {f for f in rel if not errors.get(f)}
    while True:
        errs = compile_files(sorted(candidates))
        failing = {f for f in candidates if errs.get(f) and f.endswith('.kt')}
        # While any Kotlin file fails kotlinc writes no classes, so Java errors wait for Kotlin.
        failing = failing or {f for f in candidates if errs.get(f)}
        outside = [k for k in errs if k not in candidates and errs[k]]
        if outside:
            print('errors outside src/main/java: ' + ', '.join(outside))
        if not failing:
            break
        print('dropping %d files that fail together with the rest' % len(failing))
        candidates -= failing
    dropped = set(current) - candidates
    with open(INCLUDE, 'w') as f:
        f.write('\n'.join(sorted(candidates)) + '\n')
    print('include list: %d files (%d dropped: %s)' % (len(candidates), len(dropped), ', '.join(sorted(dropped))))


if __name__ == '__main__':
    if '--grow' in sys.argv:
        grow()
    else:
        report()
