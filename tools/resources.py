#!/usr/bin/env python3
"""Unpacks the AARs that Maven lists, links the resources with Debian's aapt and writes R.

Usage: resources.py TARGET_DIR. Reads TARGET/aars-main.txt and aars-test.txt (maven-dependency-plugin
build-classpath), puts each AAR's classes into TARGET/classes (test-only ones into test-classes),
writes TARGET/resources.ap_ for Robolectric and Java R classes for the app and each library.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_list(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes):
    """Unzips one AAR under TARGET/aar and its jars into classes; returns its folder."""
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF")])
        fix_res(os.path.join(out, "res"))
    return out


def fix_res(res):
    """aapt 1 reads neither <id name>, formats on android: attrs nor percent dimens."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        new = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', new)
        new = re.sub(r"<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


main = [unpack(a, os.path.join(target, "classes")) for a in aar_list("aars-main.txt")]
test = [unpack(a, os.path.join(target, "test-classes")) for a in aar_list("aars-test.txt")
        if a not in aar_list("aars-main.txt")]
libs = [d for d in main if os.path.isdir(os.path.join(d, "res"))]

# Library layouts name ids with @+id that other libraries' values may reach before they are
# declared; declaring them all in one more resource folder lets aapt 1 link them.
ids = set()
for d in libs:
    for path in glob.glob(os.path.join(d, "res", "*", "*.xml")):
        ids.update(re.findall(r"@\+id/([A-Za-z0-9_]+)", open(path, encoding="utf-8").read()))
idres = os.path.join(target, "aar-ids", "values")
os.makedirs(idres, exist_ok=True)
with open(os.path.join(idres, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

gen = os.path.join(target, "generated-sources", "r")
symbols = os.path.join(target, "r-txt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(symbols, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "--max-res-version", "30", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
       "-S", "src/main/res"]
for d in libs:
    cmd += ["-S", os.path.join(d, "res")]
cmd += ["-S", os.path.dirname(idres), "-J", gen, "--output-text-symbols", symbols,
        "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

# Each library's R holds the names of its own R.txt with the values the app's link gave them.
values = {}
for line in open(glob.glob(os.path.join(symbols, "R.txt"))[0]):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    values[(rtype, name)] = (kind, value)
app = re.search(r'package="([^"]+)"', open("src/main/AndroidManifest.xml").read()).group(1)
for d in libs:
    rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
    if not os.path.exists(rtxt) or not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package == app:
        continue
    classes = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            kind, value = values[(parts[1], parts[2])]
            classes.setdefault(parts[1], []).append("public static final %s %s = %s;" % (kind, parts[2], value))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for rtype, lines in classes.items():
            f.write("public static final class %s {\n%s\n}\n" % (rtype, "\n".join(lines)))
        f.write("}\n")
