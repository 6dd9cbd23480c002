"""Makes the libraries' res folders readable by Debian's aapt, which knows API 29's framework:
drops folders for newer API levels and android: attributes the framework lacks, writes <id>, fraction <dimen> and
de-duplicated styleable attrs and forward @id references in the older form, and puts each <macro>'s value in its uses."""
import os, re, shutil, subprocess, sys

framework, roots = sys.argv[1], sys.argv[2:]
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+):", dump))

def unknown(name):
    return name not in known

macros = {}
files = []
for root in roots:
    for d in os.listdir(root):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(root, d))
            continue
        for f in os.listdir(os.path.join(root, d)):
            if f.endswith(".xml"):
                path = os.path.join(root, d, f)
                text = open(path, encoding="utf-8").read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
                files.append((path, text))

def dedupe_styleable(m):
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        a = re.search(r'<attr name="([^"]+)"', line)
        if a:
            if a.group(1) in seen:
                continue
            seen.add(a.group(1))
        out.append(line)
    return "\n".join(out)

for path, text in files:
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for _ in range(3):
        text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                  lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r'<attr format="\w+" name="android:', '<attr name="android:', text)
    if "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe_styleable, text, flags=re.S)
    open(path, "w", encoding="utf-8").write(text)
