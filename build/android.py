#!/usr/bin/env python3
"""Android build step run by Maven (antrun, generate-sources).

Maven copies the AARs into target/aars/{main,test}; this script
  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
     target/test-classes), since Maven puts no AAR on a class path;
  2. copies the AARs' res folders to target/aar-res, rewriting what Debian's aapt (v1, Android 10)
     cannot read;
  3. runs aapt over src/main/res and those folders, which writes target/resources.ap_ and the R
     classes of the libraries (the committed R classes of the app and of recyclerview are kept);
  4. writes Robolectric's test_config.properties.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
RES_OUT = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = ["com/velnevex/app/R.java", "androidx/recyclerview/R.java"]


def aars(kind):
    folder = os.path.join(AARS, kind)
    if not os.path.isdir(folder):
        return []
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".aar"))


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.infolist():
                        n = entry.filename
                        if entry.is_dir() or n == "META-INF/MANIFEST.MF" or re.search(r"\.(SF|RSA|DSA)$", n):
                            continue
                        jar.extract(entry, dest)


def manifest_package(z):
    text = z.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', text).group(1)


def collect_macros(z):
    macros = {}
    for name in z.namelist():
        if name.startswith("res/values") and name.endswith(".xml"):
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', z.read(name).decode("utf-8"), re.S):
                macros[m.group(1)] = m.group(2).strip()
    return macros


def fix_styleables(text):
    """Framework attrs inside a declare-styleable: no format, no children, no duplicates."""
    def fix_block(block):
        seen = set()

        def fix_attr(m):
            name = m.group(1)
            if name in seen:
                return ""
            seen.add(name)
            return '<attr name="%s"/>' % name
        return re.sub(r'<attr\s+[^>]*?name="(android:[^"]+)"[^>]*?(?:/>|(?<!/)>.*?</attr>)', fix_attr, block, flags=re.S)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", lambda m: fix_block(m.group(0)), text, flags=re.S)


def rewrite(folder, text, macros):
    for _ in range(3):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+[^>]*name="android:lStar"[^>]*/>', "", text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    if folder.startswith(("layout", "menu")):
        text = text.replace('"@id/', '"@+id/')
    if folder.startswith("values"):
        text = fix_styleables(text)
    return text


def extract_res(aar, dest, macros):
    with zipfile.ZipFile(aar) as z:
        found = False
        for name in z.namelist():
            parts = name.split("/")
            if len(parts) != 3 or parts[0] != "res" or not parts[2]:
                continue
            folder = parts[1]
            v = re.search(r"-v(\d+)(-|$)", folder)
            if v and int(v.group(1)) >= 30:
                continue
            data = z.read(name)
            if name.endswith(".xml"):
                data = rewrite(folder, data.decode("utf-8"), macros).encode("utf-8")
            out = os.path.join(dest, folder, parts[2])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
            found = True
        return found


def main():
    main_aars = aars("main")
    main_names = {os.path.basename(a) for a in main_aars}
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in aars("test"):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, test_classes)

    macros, packages = {}, []
    for aar in main_aars:
        with zipfile.ZipFile(aar) as z:
            macros.update(collect_macros(z))
            pkg = manifest_package(z)
            if pkg not in packages:
                packages.append(pkg)

    shutil.rmtree(RES_OUT, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    res_dirs = [os.path.join(ROOT, "src", "main", "res")]
    for aar in main_aars:
        dest = os.path.join(RES_OUT, os.path.basename(aar)[:-4], "res")
        if extract_res(aar, dest, macros):
            res_dirs.append(dest)

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-J", GEN, "--extra-packages", ":".join(packages), "-F", APK]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    for r in COMMITTED_R:
        path = os.path.join(GEN, r)
        if os.path.exists(path):
            os.remove(path)
    core_r = os.path.join(GEN, "androidx/core/R.java")
    with open(core_r, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r"public static (final )?int ColorStateListItem_lStar\s*=\s*(\w+);", text)
    if m and "ColorStateListItem_android_lStar" not in text:
        text = text.replace(m.group(0), m.group(0) + "\n    public static %sint ColorStateListItem_android_lStar=%s;"
                            % (m.group(1) or "", m.group(2)))
        with open(core_r, "w", encoding="utf-8") as f:
            f.write(text)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velnevex.app\n"
                % (MANIFEST, APK))


if __name__ == "__main__":
    sys.exit(main())
