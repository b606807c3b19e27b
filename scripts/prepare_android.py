#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied under target/aars, puts their classes on the
class path (target/classes, or target/test-classes for test-only AARs), and runs Debian's aapt
once over the app's and the libraries' resources: it writes R.java for the app and for each
library package, and the resources apk (target/resources.ap_) that Robolectric loads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# support-compat's attributes clash with androidx.core's: its classes are used, its res is not.
SKIP_RES = ("support-compat-",)


def unpack(aar, into, classes_dir):
    os.makedirs(into, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    jars = [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar"))
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF/"):
                        z.extract(name, classes_dir)


def fix_values(text):
    # aapt v1 rejects <id name="x"/> and a format on android: attributes inside declare-styleable.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def android_attr(m):
        tag = m.group(0)
        return re.sub(r'\s+format="[^"]*"', "", tag) if 'name="android:' in tag else tag

    def styleable(m):
        return re.sub(r"<attr\s[^>]*>", android_attr, m.group(0))

    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def copy_res(src, dst):
    shutil.copytree(src, dst)
    for path in glob.glob(os.path.join(dst, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = fix_values(text)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def manifest_package(path):
    with open(path, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def main():
    base = sys.argv[1]
    target = os.path.join(base, "target")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    work = os.path.join(target, "aar-unpacked")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)

    main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aars", "all", "*.aar")))
                 if os.path.basename(a) not in main_names]

    res_dirs, packages = [], []
    for aar in main_aars:
        name = os.path.basename(aar)[:-4]
        into = os.path.join(work, "main", name)
        unpack(aar, into, classes)
        pkg = manifest_package(os.path.join(into, "AndroidManifest.xml"))
        if pkg and pkg not in packages:
            packages.append(pkg)
        res = os.path.join(into, "res")
        if os.path.isdir(res) and os.listdir(res) and not name.startswith(SKIP_RES):
            fixed = os.path.join(work, "res", name)
            copy_res(res, fixed)
            res_dirs.append(fixed)
    for aar in test_aars:
        unpack(aar, os.path.join(work, "test", os.path.basename(aar)[:-4]), test_classes)

    # Declare every @+id of every res folder once, so an @id used before its @+id resolves.
    app_res = os.path.join(base, "src", "main", "res")
    ids = set()
    for folder in [app_res] + res_dirs:
        for path in glob.glob(os.path.join(folder, "*", "*.xml")):
            with open(path, encoding="utf-8", errors="replace") as f:
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', f.read()))
    ids_dir = os.path.join(work, "res", "_ids", "values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for name in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", app_res, "-S", os.path.dirname(ids_dir)]
    for folder in res_dirs:
        cmd += ["-S", folder]
    cmd += ["-A", os.path.join(base, "src", "main", "assets"),
            "-I", FRAMEWORK, "--min-sdk-version", "21", "--target-sdk-version", "29",
            "--extra-packages", ":".join(packages),
            "-J", r_dir, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
