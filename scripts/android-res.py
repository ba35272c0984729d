#!/usr/bin/env python3
"""Build step for the Android parts that Maven cannot do itself.

Unpacks the AAR libraries listed by dependency:build-classpath (their classes into target/classes, test-only
ones into target/test-classes), rewrites the parts of their resources that aapt v1 cannot read, compiles the
resources with aapt into R.java and target/resources.ap_, and writes the test config Robolectric reads.
Usage: android-res.py <project dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.cyvevo.ondjoss"


def read_list(path):
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.upper() == "META-INF/MANIFEST.MF":
                continue
            z.extract(name, dest)


def expand_macros(res):
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if root.endswith("values") and f.endswith(".xml"):
                p = os.path.join(root, f)
                text = open(p, encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
                new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                if new != text:
                    open(p, "w", encoding="utf-8").write(new)
    return macros


def rewrite_res(res):
    for d in os.listdir(res):
        if re.search(r"-v(3\d|[4-9]\d)(-|$)", d):
            shutil.rmtree(os.path.join(res, d))
    macros = expand_macros(res)
    for root, _, files in os.walk(res):
        values = os.path.basename(root).startswith("values")
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = text
            for name, value in macros.items():
                new = new.replace("@macro/" + name, value)
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
                new = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                             r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def unpack(aar, target):
    name = os.path.basename(aar)[:-4]
    d = os.path.join(target, "aars", name)
    if not os.path.isdir(d):
        with zipfile.ZipFile(aar) as z:
            z.extractall(d + ".tmp")
        if os.path.isdir(os.path.join(d + ".tmp", "res")):
            rewrite_res(os.path.join(d + ".tmp", "res"))
        os.rename(d + ".tmp", d)
    return d


def library_package(d):
    m = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def framework_extension(target):
    """attr android:lStar (API 31) is unknown to aapt 10: a tiny apk that declares it."""
    apk = os.path.join(target, "fwext.apk")
    if os.path.exists(apk):
        return apk
    src = os.path.join(target, "fwext")
    os.makedirs(os.path.join(src, "res", "values"), exist_ok=True)
    open(os.path.join(src, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(src, "res", "values", "attrs.xml"), "w").write(
        '<resources>\n    <attr name="lStar" format="float"/>\n'
        '    <public type="attr" name="lStar" id="0x0101064b"/>\n</resources>\n')
    subprocess.run(["aapt", "package", "-x", "-f", "-M", os.path.join(src, "AndroidManifest.xml"),
                    "-S", os.path.join(src, "res"), "-F", apk], check=True)
    return apk


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    main_aars = read_list(os.path.join(target, "aars.txt"))
    test_aars = [a for a in read_list(os.path.join(target, "aars-test.txt")) if a not in main_aars]
    res_dirs, packages = [], []
    for aars, dest in ((main_aars, "classes"), (test_aars, "test-classes")):
        for aar in aars:
            d = unpack(aar, target)
            out = os.path.join(target, dest)
            stamp = os.path.join(d, ".extracted-" + dest)
            if not os.path.exists(stamp) or not os.path.isdir(out):
                os.makedirs(out, exist_ok=True)
                jars = [os.path.join(d, "classes.jar")] if os.path.exists(os.path.join(d, "classes.jar")) else []
                libs = os.path.join(d, "libs")
                if os.path.isdir(libs):
                    jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
                for jar in jars:
                    extract_jar(jar, out)
                open(stamp, "w").close()
            res = os.path.join(d, "res")
            if dest == "classes" and os.path.isdir(res) and os.listdir(res):
                res_dirs.append(res)
                packages.append(library_package(d))
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "-I", framework_extension(target), "-J", gen,
            "--extra-packages", ":".join(sorted(set(packages) - {PACKAGE})), "-F", apk]
    run = subprocess.run(cmd, capture_output=True, text=True)
    # aapt warns once per use of the lStar extension attribute: keep only the other lines
    for line in (run.stdout + run.stderr).splitlines():
        if "0x0101064b" not in line and "entry count inconsistent" not in line:
            print(line)
    if run.returncode != 0:
        sys.exit(run.returncode)
    conf = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, PACKAGE))


if __name__ == "__main__":
    main()
