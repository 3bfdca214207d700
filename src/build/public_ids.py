#!/usr/bin/env python3
"""Build step: copies res/ to the output folder and writes values/public.xml there, pinning every
resource that res/ defines to the id that R.java (kept as it is, never generated) gives it.

R.java gives anim the type id 0x01, which Debian's aapt keeps for attr ("First type is not attr!").
So anims are pinned at the free type id 0x02 for aapt, and the second call moves them to 0x01 in the
packaged resource table: it swaps the two type names and the ids of their chunks.

usage: public_ids.py R.java src/main/res target/res
       public_ids.py --anim-first target/nordlys.ap_
"""
import os, re, shutil, struct, sys, zipfile
import xml.etree.ElementTree as ET

ANIM, FREE = 0x01, 0x02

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
            rid = ids[key] if key[0] != "anim" else ids[key] & 0xFF00FFFF | FREE << 16
            rows.append('  <public type="%s" name="%s" id="0x%08x"/>' % (key[0], name, rid))
        else:
            print("public_ids: %s/%s is not in R.java" % key, file=sys.stderr)
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % "\n".join(rows))


def anim_first(table):
    """Swaps type ids ANIM and FREE in a resources.arsc (bytes) and returns it."""
    t = bytearray(table)
    pos = struct.unpack_from("<H", t, 2)[0]
    while pos < len(t):
        kind, head, size = struct.unpack_from("<HHI", t, pos)
        if kind == 0x0200:  # package: its type-name pool, then its typeSpec and type chunks
            pool = pos + struct.unpack_from("<I", t, pos + 268)[0]
            offsets = pool + struct.unpack_from("<H", t, pool + 2)[0]
            a, b = offsets + 4 * (ANIM - 1), offsets + 4 * (FREE - 1)
            t[a:a + 4], t[b:b + 4] = t[b:b + 4], t[a:a + 4]
            sub = pos + head
            while sub < pos + size:
                skind, _, ssize = struct.unpack_from("<HHI", t, sub)
                if skind in (0x0201, 0x0202) and t[sub + 8] in (ANIM, FREE):
                    t[sub + 8] = ANIM + FREE - t[sub + 8]
                sub += ssize
        pos += size
    return bytes(t)


def rewrite(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i)) for i in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, data in entries:
            z.writestr(info, anim_first(data) if info.filename == "resources.arsc" else data)


if __name__ == "__main__":
    if sys.argv[1] == "--anim-first":
        rewrite(sys.argv[2])
    else:
        main(*sys.argv[1:4])
