#!/usr/bin/env python3
"""Build step: copies res/ to the output folder and writes values/public.xml there, pinning every
resource that res/ defines to the id that R.java (kept as it is, never generated) gives it.

usage: public_ids.py R.java src/main/res target/res
"""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

VALUE_TAGS = {"string", "color", "dimen", "bool", "style", "plurals", "integer", "array",
              "string-array", "integer-array", "attr", "fraction"}


def r_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"R\.(\w+)\.(\w+) = (0x[0-9A-Fa-f]+);", line)
        if m:
            ids[(m.group(1), m.group(2))] = int(m.group(3), 16)
    return ids


def defined(res):
    found = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if kind == "values":
                if name == "public.xml":
                    continue
                for el in ET.parse(path).getroot():
                    tag = el.get("type") if el.tag == "item" else el.tag
                    tag = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                    if tag and el.get("name"):
                        found[(tag, el.get("name").replace(".", "_"))] = el.get("name")
                continue
            base = name.split(".")[0]
            found[(kind, base)] = base
            if name.endswith(".xml"):
                for rid in re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()):
                    found[("id", rid)] = rid
    return found


def main(r_java, res, out):
    ids = r_ids(r_java)
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    rows = []
    for key, name in sorted(defined(res).items(), key=lambda kv: ids.get(kv[0], 0)):
        if key in ids:
            rows.append('  <public type="%s" name="%s" id="0x%08x"/>' % (key[0], name, ids[key]))
        else:
            print("public_ids: %s/%s is not in R.java" % key, file=sys.stderr)
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % "\n".join(rows))


if __name__ == "__main__":
    main(*sys.argv[1:4])
