#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes and
links the app's resources with theirs through Debian's aapt.

aapt 1 reads older resource XML than these AARs ship, so their (never the app's) resource XML is
rewritten first: <id name> becomes <item type="id">, a format on an android: attr is dropped, an
attr named twice in one declare-styleable is kept once and "@id/ in layouts becomes "@+id/.

Usage: aapt.py <build directory> <framework-res.apk>
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

EXTRA_PACKAGES = ['de.elvivio.http']


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*\bname="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    if '<declare-styleable' not in text:
        return text

    def dedupe(block):
        seen, out, pos = set(), [], 0
        for m in re.finditer(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)', block.group(0), re.S):
            out.append(block.group(0)[pos:m.start()])
            if m.group(1) not in seen:
                out.append(m.group(0))
            seen.add(m.group(1))
            pos = m.end()
        out.append(block.group(0)[pos:])
        return ''.join(out)

    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


def rewrite_res(res):
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                new = rewrite_values(text)
            elif folder.startswith('layout'):
                new = text.replace('"@id/', '"@+id/')
            else:
                continue
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def unpack(aar, dest, classes):
    stamp = os.path.join(dest, '.unpacked')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    libs = os.path.join(dest, 'libs')
    for jar in ['classes.jar'] + (['libs/' + j for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []):
        path = os.path.join(dest, jar)
        if os.path.exists(path):
            with zipfile.ZipFile(path) as z:
                z.extractall(classes, [n for n in z.namelist()
                                        if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    if os.path.isdir(os.path.join(dest, 'res')):
        rewrite_res(os.path.join(dest, 'res'))
    open(stamp, 'w').close()


def main(build, framework):
    aars = os.path.join(build, 'aar')
    classes = os.path.join(build, 'classes')
    unpacked = os.path.join(build, 'aar-unpacked')
    os.makedirs(classes, exist_ok=True)
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    packages = list(EXTRA_PACKAGES)
    for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        dest = os.path.join(unpacked, aar[:-4])
        unpack(os.path.join(aars, aar), dest, classes)
        res = os.path.join(dest, 'res')
        if os.path.isdir(res) and os.listdir(res):
            args += ['-S', res]
            manifest = ET.parse(os.path.join(dest, 'AndroidManifest.xml')).getroot()
            packages.append(manifest.get('package'))
    r = os.path.join(build, 'generated-sources', 'r')
    os.makedirs(r, exist_ok=True)
    args += ['-I', framework, '-J', r, '-F', os.path.join(build, 'resources.ap_'),
             '--extra-packages', ':'.join(packages)]
    subprocess.run(args, check=True)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
