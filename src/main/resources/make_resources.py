#!/usr/bin/env python3
"""Writes the placeholder resources of the game into this directory.

arrays.bin (the 14 tables), the text files, blank one-colour indexed PNGs,
the palette files for ImageLoader and minimal MIDI files. Stdlib only.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- arrays.bin: header (type << 29) | count, then the values ----
def table(kind, values):
    out = struct.pack('>I', (kind << 29) | len(values))
    if kind == 0:  # bits, least significant first
        for i in range(0, len(values), 8):
            out += bytes([sum(v << k for k, v in enumerate(values[i:i + 8]))])
        return out
    for v in values:
        if kind == 1:
            out += struct.pack('>B', v)
        elif kind == 2:
            out += struct.pack('>H', v)
        elif kind == 3:
            out += struct.pack('>B', v >> 16) + struct.pack('>H', v & 0xFFFF)
        else:
            out += struct.pack('>i', v)
    return out


ITEMS = [6, 12, 11, 11, 11, 11, 5, 15, 14, 8, 9]     # itemPairs k0..k10
OFFSETS = [10, 10, 40, 10, 10, 40, 30, -10, 40, 20, -10, 20]  # x,y pairs, 10 = none
LEVELS = {3: (1, 100, 83), 4: (0, 30, 98), 5: (0, 30, 28), 6: (1, 100, 48),
          7: (1, 30, 48), 8: (1, 30, 83), 9: (1, 100, 48), 10: (1, 30, 48),
          11: (1, 30, 83), 12: (0, 100, 63), 13: (0, 100, 63), 14: (0, 100, 98),
          15: (0, 100, 98), 16: (0, 93, 38), 17: (0, 0, 0), 18: (0, 30, 63),
          19: (1, 93, 94)}
ITEM_PICS = [94, 96, 104, 105, 106, 107, 108, 110, 112, 113, 118, 120, 122, 123, 94, 96]
WHITE = 0xFFFFFF
write('arrays.bin', b''.join([
    table(4, [-1, 7424]),                      # T0 helpPages[0]
    table(4, [-1, 7425]),                      # T1 helpPages[1]
    table(4, [-1, 7431]),                      # T2 infoPages[0]
    table(4, [0, WHITE, 2, 7432]),             # T3 event row 0 -> the map
    table(4, [0, WHITE, 100, 7436]),           # T4 event row 1 -> title
    table(4, [0, WHITE, 100, 7440]),           # T5 event row 2
    table(2, [x for k in ITEMS for x in (7445, k)]),   # T6 itemPairs
    table(4, OFFSETS + [10] * (50 - len(OFFSETS))),    # T7 GameScreen.offsets
    table(1, ITEM_PICS),                       # T8 item picture ids
    table(1, [0] * 16),                        # T9
    table(1, [0x0F] * 5 + [0x8F] + [0x0F] * 10),  # T10 action masks
    table(0, [0] * 16),                        # T11 inventory
    table(1, [b for s in range(3, 20) for b in LEVELS[s]]),  # T12 levelData
    table(4, [0] * 50),                        # T13 GameScreen.frames
]))

# ---- texts: <lang>_vincent.bin (groups) and <lang>_txt.bin (strings) ----
COUNTS = [0, 4, 18, 28, 2, 33, 8, 9, 17, 5, 2, 5, 17, 22, 20, 12, 10, 9, 17, 7,
          10, 10, 9, 39, 7, 19, 0, 17, 8, 24]
PADDED = (1024, 1025, 2061)      # scroll screens: wrap to 16 lines
ids = [(g << 8) | j for g, n in enumerate(COUNTS) for j in range(n)]
groups = bytes([len(COUNTS)])
index = 0
for n in COUNTS:
    groups += struct.pack('>B', n) + struct.pack('>%dh' % n, *range(index, index + n))
    index += n
texts = struct.pack('>i', len(ids))
for i in ids:
    s = (str(i) + ('^' * 16 if i in PADDED else '')).encode('ascii')
    texts += struct.pack('>H', len(s)) + s
for lang in ('', 'en'):
    write('sh/%s_vincent.bin' % lang, groups)
    write('sh/%s_txt.bin' % lang, texts)


# ---- images: w x h, one colour, colour type 3 with a 4-entry PLTE ----
def colour(n):  # a different dull colour per id (n < 216)
    m = n * 97 % 216
    return (40 + m % 6 * 24, 40 + m // 6 % 6 * 24, 40 + m // 36 * 24)


def palette(n):
    r, g, b = colour(n)
    return bytes([r, g, b, 0, 0, 0, 255, 255, 255, r // 2, g // 2, b // 2])


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + \
        struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, n):
    rows = (b'\0' * (w + 1)) * h
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) \
        + chunk(b'PLTE', palette(n)) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


FULL = {0: (262, 153), 2: (234, 127), 3: (262, 185), 4: (260, 93), 5: (262, 51),
        8: (81, 124), 10: (262, 48), 23: (262, 138)}        # room backgrounds (4: the top half)
SIZES = {12: (160, 160), 14: (160, 160), 15: (160, 160), 16: (160, 160),
         39: (64, 64), 89: (12, 12), 140: (16, 16), 116: (13, 99), 170: (28, 38),
         138: (40, 20), 141: (10, 14), 63: (21, 63), 47: (30, 79), 143: (23, 12),
         83: (31, 18), 162: (6, 4), 152: (13, 7), 109: (4, 34), 67: (26, 32),
         166: (31, 31), 103: (32, 23), 155: (32, 32), 156: (16, 16)}
DRAWN = {  # fixed draws into the back buffer: largest size that stays inside
    1: (88, 185), 6: (153, 172), 7: (182, 75), 9: (183, 114), 11: (166, 88),
    13: (206, 111), 17: (78, 103), 18: (120, 130), 19: (199, 96), 20: (262, 99),
    21: (120, 36), 22: (215, 129), 24: (285, 138), 25: (262, 80), 27: (40, 127),
    28: (230, 185), 29: (132, 100), 30: (155, 63), 31: (222, 98), 32: (262, 131),
    33: (62, 137), 34: (142, 104), 35: (262, 104), 36: (186, 78), 38: (262, 63),
    40: (172, 48), 41: (63, 111), 42: (126, 117), 43: (262, 66), 44: (226, 101),
    45: (168, 133), 46: (213, 80), 48: (52, 44), 49: (255, 81), 51: (70, 81),
    52: (170, 117), 54: (202, 93), 55: (262, 130), 56: (66, 101), 57: (262, 185),
    58: (262, 112), 59: (262, 90), 60: (147, 63), 61: (175, 167), 62: (225, 35),
    64: (94, 48), 65: (121, 69), 68: (262, 51), 70: (169, 125), 71: (105, 73),
    73: (83, 106), 74: (155, 98), 76: (55, 80), 77: (227, 103), 78: (144, 46),
    79: (168, 37), 80: (212, 145), 81: (167, 139), 82: (94, 69), 84: (25, 96),
    86: (70, 92), 87: (176, 101), 91: (118, 97), 98: (64, 83), 99: (69, 35),
    100: (141, 17), 101: (54, 101), 111: (160, 81), 117: (105, 126), 119: (150, 80),
    121: (184, 132), 124: (99, 64), 127: (118, 127), 129: (56, 83), 130: (105, 86),
    135: (178, 96), 136: (114, 65), 142: (176, 173), 145: (105, 49), 149: (262, 74),
    150: (196, 111), 153: (76, 96), 154: (114, 65), 160: (94, 31), 164: (72, 97)}


def size(n):
    if n in FULL or n in SIZES:
        return FULL.get(n) or SIZES[n]
    if n in DRAWN:  # moderate: at most 48 x 48
        return tuple(min(v, 48) for v in DRAWN[n])
    return (16, 16)  # item pictures, cursors and ids with no stated size


for n in range(171):
    write('%d.png' % n, png(*size(n), n))
for k, (name, w, h) in enumerate([('arrow_up', 7, 4), ('arrow_down', 7, 4),
                                  ('konami_logo', 60, 30), ('splash_en', 176, 60),
                                  ('splash_pic', 120, 100)]):
    write(name + '.png', png(w, h, 200 + k))

# ---- palettes for ImageLoader: 8 variants of the PNG's PLTE ----
PALS = {'walls': 0, 'ceiling': 3, 'floor': 10, 'light': 61, 'final_wall': 2,
        'final_blood': 60, 'final_chair': 19, 'd_off_desk': 25, 'd_off_shelf1': 34,
        'd_off_shelf2': 33, 'd_off_paper1': 149, 'd_off_paper3': 135,
        'd_off_deadplant': 111, 'd_off_drawer': 67, 'e_s_room_shelf1': 17,
        'e_s_room_ceiling': 5}
TINTS = [(1, 1, 1), (1.4, .7, .7), (.7, 1.4, .7), (.7, .7, 1.4), (1.3, 1.3, .6),
         (.6, 1.2, 1.2), (1.2, .6, 1.2), (.5, .5, .5)]
for name, n in PALS.items():
    base = palette(n)
    write(name + '.pal', b''.join(
        bytes(min(255, int(c * t[i % 3])) for i, c in enumerate(base)) for t in TINTS))

# ---- sounds: SMF format 0, one track, one short note ----
TRACK = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0])
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK
for name in ('bg_theme', 'lw_theme', 'ew_theme', 'end_theme', 'scary5', 'scary6',
             'shot', 'opendrawer'):
    write(name + '.mid', MIDI)
