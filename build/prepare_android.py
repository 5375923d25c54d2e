#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path and compiles the
app's resources with theirs through Debian's aapt (v1), so that R classes and a resource apk exist.

  target/aar-files/*.aar      copied there by maven-dependency-plugin as <groupId>.<file> (android.arch.core
                              and android.arch.lifecycle both ship a runtime-1.1.1.aar)
  target/classes/             each AAR's classes.jar and libs/*.jar, extracted (androidx wins over support)
  target/aar-res/<name>/res   each AAR's res, rewritten where aapt v1 rejects it
  target/generated-sources/r  R.java of com.galtalin, pro.adplayer.sdk and every library package
  target/resources.apk        the packaged resources Robolectric reads
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target")
ROOT = os.path.dirname(TARGET)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SUP = "sup__"
KEEP_SHARED = {"attr", "styleable", "id", "declare-styleable"}
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
               "style": "style", "plurals": "plurals", "array": "array", "string-array": "array",
               "integer-array": "array", "drawable": "drawable", "fraction": "fraction"}
ET.register_namespace("android", "http://schemas.android.com/apk/res/android")
ET.register_namespace("tools", "http://schemas.android.com/tools")
ET.register_namespace("xliff", "urn:oasis:names:tc:xliff:document:1.2")
ET.register_namespace("app", "http://schemas.android.com/apk/res-auto")


def is_support(aar):
    return (aar[2] or "").startswith(("android.support", "android.arch"))


def unpack_aars():
    aars = sorted(f for f in os.listdir(os.path.join(TARGET, "aar-files")) if f.endswith(".aar"))
    out = []
    for f in aars:
        d = os.path.join(TARGET, "aar", f[:-4])
        if not os.path.isdir(d):
            with zipfile.ZipFile(os.path.join(TARGET, "aar-files", f)) as z:
                z.extractall(d)
        pkg = None
        man = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read())
            pkg = m.group(1) if m else None
        out.append((f[:-4], d, pkg))
    return out


def extract_classes(aars):
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    # support first, so that androidx's copies of the classes both ship win
    for name, d, _ in sorted(aars, key=lambda a: not is_support(a)):
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for e in z.namelist():
                        if e.endswith(".class"):
                            z.extract(e, classes)


def res_entries(res):
    """(type, name) of every resource a res folder defines."""
    found = set()
    for sub in os.listdir(res):
        base = sub.split("-")[0]
        p = os.path.join(res, sub)
        if base == "values":
            for f in os.listdir(p):
                root = ET.parse(os.path.join(p, f)).getroot()
                for el in root:
                    t = el.get("type") if el.tag == "item" else VALUE_TYPES.get(el.tag, el.tag)
                    if el.get("name"):
                        found.add((t, el.get("name")))
        else:
            for f in os.listdir(p):
                found.add((base, f.split(".")[0]))
    return found


def formatted_attrs(res):
    """Names of the attrs a res folder defines with a format."""
    names = set()
    values = os.path.join(res, "values")
    for f in os.listdir(values) if os.path.isdir(values) else []:
        for el in ET.parse(os.path.join(values, f)).getroot().iter("attr"):
            if el.get("format") is not None or len(el) > 0:
                names.add(el.get("name"))
    return names


def fix_values(root, owner, own):
    """Rewrites what aapt v1 rejects in a values file. owner maps an attr to the first library
    defining it with a format (that one keeps it); own holds those this library defines."""
    def fix_attr(el, top):
        name = el.get("name")
        if name.startswith("android:"):
            el.attrib.pop("format", None)
            return True
        if el.get("format") is not None or len(el) > 0:
            if owner.get(name, own) is not own:
                if top:
                    return False
                el.attrib.pop("format", None)
                for c in list(el):
                    el.remove(c)
        elif top and name in owner and name not in own:
            return False
        return True

    for el in list(root):
        if el.tag == "id":
            el.tag = "item"
            el.set("type", "id")
        elif el.tag == "attr":
            if not fix_attr(el, True):
                root.remove(el)
        elif el.tag == "declare-styleable":
            for a in el:
                if a.tag == "attr":
                    fix_attr(a, False)


def rename_ref(text, renamed):
    def sub(m):
        t, n = m.group(2), m.group(3)
        return m.group(1) + t + "/" + (SUP + n if (t, n) in renamed else n)
    return re.sub(r'(@\+?\*?)([a-z-]+)/([A-Za-z0-9_.]+)', sub, text)


def rewrite_res(name, src, dst, owner, own, renamed):
    """Copies one library's res, fixing it for aapt v1; renamed holds the support names to prefix."""
    if os.path.isdir(dst):
        shutil.rmtree(dst)
    for sub in sorted(os.listdir(src)):
        base = sub.split("-")[0]
        os.makedirs(os.path.join(dst, sub))
        for f in sorted(os.listdir(os.path.join(src, sub))):
            sp = os.path.join(src, sub, f)
            stem, ext = f.split(".")[0], f[len(f.split(".")[0]):]
            dp = os.path.join(dst, sub, (SUP + stem if (base, stem) in renamed else stem) + ext)
            if not f.endswith(".xml"):
                shutil.copy(sp, dp)
                continue
            if base == "values":
                tree = ET.parse(sp)
                root = tree.getroot()
                fix_values(root, owner, own)
                if renamed:
                    for el in root:
                        t = el.get("type") if el.tag == "item" else VALUE_TYPES.get(el.tag, el.tag)
                        n = el.get("name")
                        if t == "style" and n:
                            parent = el.get("parent")
                            if parent is None and "." in n and (t, n) in renamed:
                                parent = n.rsplit(".", 1)[0]
                            if parent is not None and parent != "" and not parent.startswith("@"):
                                if ("style", parent) in renamed:
                                    parent = SUP + parent
                                el.set("parent", "@style/" + parent if not parent.startswith("android:") else "@android:style/" + parent[8:])
                            elif parent:
                                el.set("parent", rename_ref(parent, renamed))
                        if (t, n) in renamed:
                            el.set("name", SUP + n)
                tree.write(dp, encoding="utf-8", xml_declaration=True)
                text = open(dp, encoding="utf-8").read()
                if renamed:
                    text = rename_ref(text, renamed)
                open(dp, "w", encoding="utf-8").write(text)
            else:
                text = open(sp, encoding="utf-8").read()
                text = re.sub(r'"@id/', '"@+id/', text)
                if renamed:
                    text = rename_ref(text, renamed)
                open(dp, "w", encoding="utf-8").write(text)


def point_support_r(rdir, support_pkgs):
    """Support R fields point at the renamed (sup__) copies of their resources."""
    for pkg in support_pkgs:
        path = os.path.join(rdir, *pkg.split("."), "R.java")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read()
        out = []
        for block in re.split(r'(public static final class \w+ \{)', text):
            vals = dict(re.findall(r'public static final int (' + SUP + r'\w+)=(0x[0-9a-f]+);', block))
            if vals:
                block = re.sub(r'public static final int (\w+)=(0x[0-9a-f]+);',
                               lambda m: 'public static final int %s=%s;' % (
                                   m.group(1), vals.get(SUP + m.group(1), m.group(2))), block)
            out.append(block)
        open(path, "w", encoding="utf-8").write("".join(out))


def main():
    aars = unpack_aars()
    extract_classes(aars)
    with_res = [a for a in aars if os.path.isdir(os.path.join(a[1], "res")) and os.listdir(os.path.join(a[1], "res"))]
    # overlay order: material first, then androidx, then support; the first match wins
    with_res.sort(key=lambda a: (is_support(a), a[2] != "com.google.android.material", a[0]))
    androidx_names = set()
    for a in with_res:
        name, d, _ = a
        if not is_support(a):
            androidx_names |= {e for e in res_entries(os.path.join(d, "res")) if e[0] not in KEEP_SHARED}
    owner, own = {}, {}
    for a in with_res:
        own[a[0]] = formatted_attrs(os.path.join(a[1], "res"))
        for n in own[a[0]]:
            owner.setdefault(n, own[a[0]])
    res_dirs = []
    for a in with_res:
        name, d, _ = a
        renamed = androidx_names if is_support(a) else set()
        dst = os.path.join(TARGET, "aar-res", name, "res")
        rewrite_res(name, os.path.join(d, "res"), dst, owner, own[name], renamed)
        res_dirs.append(dst)
    rdir = os.path.join(TARGET, "generated-sources", "r")
    if os.path.isdir(rdir):
        shutil.rmtree(rdir)
    os.makedirs(rdir)
    packages = sorted({a[2] for a in with_res if a[2]} | {"pro.adplayer.sdk"})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(packages), "-J", rdir, "-F", os.path.join(TARGET, "resources.apk")]
    subprocess.run(cmd, check=True)
    point_support_r(rdir, [a[2] for a in with_res if is_support(a)])


if __name__ == "__main__":
    main()
