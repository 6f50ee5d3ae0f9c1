#!/usr/bin/env python3
"""Makes the placeholder art (PNG) and sounds (WAV) under src/main/res. Pure Python, no downloads.

Run from anywhere: python3 tools/make_placeholders.py
"""
import colorsys
import math
import os
import struct
import wave
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')


def write_png(path, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a); writes an 8-bit RGBA PNG."""
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            rows.extend(pixel(x, y))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    png += chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(png)


def png(folder, name, w, h, pixel):
    write_png(os.path.join(RES, folder, name + '.png'), w, h, pixel)


def hue(h, a=255, s=0.8, v=1.0):
    r, g, b = colorsys.hsv_to_rgb(h % 1.0, s, v)
    return (int(r * 255), int(g * 255), int(b * 255), a)


CLEAR = (0, 0, 0, 0)

# 3x5 glyphs for the date stamp and the picture counter
FONT = {'0': ['111', '101', '101', '101', '111'], '1': ['010', '110', '010', '010', '111'],
        '2': ['111', '001', '111', '100', '111'], '3': ['111', '001', '111', '001', '111'],
        '4': ['101', '101', '111', '001', '001'], '5': ['111', '100', '111', '001', '111'],
        '6': ['111', '100', '111', '101', '111'], '7': ['111', '001', '001', '010', '010'],
        '8': ['111', '101', '111', '101', '111'], '9': ['111', '101', '111', '001', '111'],
        "'": ['1', '1', '0', '0', '0'], ' ': ['00', '00', '00', '00', '00']}


def text_on(text, x, y, x0, y0, scale):
    """True when pixel (x, y) is lit by text drawn with its top-left cell at (x0, y0)."""
    col = (x - x0) // scale
    row = (y - y0) // scale
    if x < x0 or y < y0 or row >= 5:
        return False
    for c in text:
        glyph = FONT[c]
        if col < 0:
            return False
        if col < len(glyph[0]):
            return glyph[row][col] == '1'
        col -= len(glyph[0]) + 1
    return False


def text_width(text):
    return sum(len(FONT[c][0]) for c in text) + len(text) - 1


def digit(folder, name, char, ink, paper):
    scale, margin = 4, 2
    w = len(FONT[char][0]) * scale + 2 * margin
    png(folder, name, w, 5 * scale + 2 * margin,
        lambda x, y: ink if text_on(char, x, y, margin, margin, scale) else paper)


def ellipse(x, y, cx, cy, rx, ry):
    return ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2 <= 1.0


def identity_lut(name, dim=16):
    # FilterHelper.applyLut reads the strip (width dim*dim, height dim) as: column j + i*dim, row k
    # -> cube cell x=i (red), y=k (green), z=j (blue). So tile i holds red i, x inside the tile is
    # blue and y is green.
    step = 255.0 / (dim - 1)
    png('drawable-nodpi', name, dim * dim, dim,
        lambda x, y: (round((x // dim) * step), round(y * step), round((x % dim) * step), 255))


def tone(name, freq, seconds, rate=16000):
    frames = bytearray()
    n = int(rate * seconds)
    for i in range(n):
        env = min(1.0, i / (rate * 0.005), (n - i) / (rate * 0.02))
        frames.extend(struct.pack('<h', int(12000 * env * math.sin(2 * math.pi * freq * i / rate))))
    path = os.path.join(RES, 'raw', name + '.wav')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, 'wb') as f:
        f.setnchannels(1)
        f.setsampwidth(2)
        f.setframerate(rate)
        f.writeframes(bytes(frames))


def main():
    nodpi = 'drawable-nodpi'
    identity_lut('small_neutral_lut')
    identity_lut('small_kuji_lut')

    # Light leaks: semi-transparent coloured blobs on a clear ground, one hue each
    for i in range(64):
        png(nodpi, 'kuji%d' % i, 48, 36, lambda x, y, i=i:
            hue(i / 64.0 * 0.2 + (i % 2) * 0.55, 150) if ellipse(x, y, 14 + i % 20, 18, 12, 10) else CLEAR)
    for i in [0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 16, 17, 19, 20, 21, 24, 25, 26, 28, 29,
              30, 31, 32, 33, 34, 35]:
        png(nodpi, 'lomo%d' % i, 48, 36, lambda x, y, i=i:
            hue(i / 36.0, 130) if x + y * (1 + i % 3) < 20 + i % 20 else CLEAR)
    # Colour-dodge leaks: a coloured band across the frame
    for i in range(9):
        png(nodpi, 'colordodge%d' % i, 48, 36, lambda x, y, i=i:
            hue(0.05 + i / 9.0, 170, 0.6) if abs(x - y - 4 * i) < 10 else CLEAR)
    # Overlays: light-grey textures, stripes of a different pitch each
    for i in range(7):
        png(nodpi, 'overlay%d' % i, 48, 36, lambda x, y, i=i:
            (200, 200, 200, 255) if (x + y) % (3 + i) else (170, 170, 170, 255))
    for name, rgb in [('yellow', (255, 214, 0)), ('blue', (40, 110, 255)), ('green', (40, 200, 80)),
                      ('orange', (255, 140, 0)), ('purple', (150, 60, 220)), ('red', (230, 40, 40))]:
        png(nodpi, name + '_filter', 8, 8, lambda x, y, rgb=rgb: rgb + (255,))

    # Date stamp glyphs: orange on clear (drawn normally), red-orange on black (drawn with SCREEN)
    for char, suffix in [(str(d), str(d)) for d in range(10)] + [("'", 'apostrof'), (' ', 'space')]:
        digit(nodpi, 'kudak_digit_' + suffix, char, (255, 150, 40, 255), CLEAR)
        digit(nodpi, 'kuji_digit_' + suffix, char, (255, 80, 30, 255), (0, 0, 0, 255))

    # Picture counter strip: 25 bands of 40 px (0..24 top to bottom); PictureCounterView steps by
    # height / 25 and, with scaleType center, shows the band of the count
    band = 40
    def counter(x, y):
        n = str(y // band)
        x0 = (48 - text_width(n) * 4) // 2
        if text_on(n, x, y % band, x0, 2, 4):  # the view shows a band from 0.2 band above it
            return (245, 245, 235, 255)
        return (30, 30, 30, 255) if y % band else (90, 90, 90, 255)
    png(nodpi, 'counter_digits', 48, 25 * band, counter)
    # Winding wheel strip: 4 segments of 40 px, ridges every 20 px (half a segment, the visible move
    # of one turn under scaleType center); WheelView divides the width by 4
    png(nodpi, 'wheel_strip', 160, 96, lambda x, y:
        (110, 110, 110, 255) if x % 20 < 6 else (50, 50, 50, 255))

    png(nodpi, 'developing_placeholder', 160, 120, lambda x, y:
        (255, 170, 60, 255) if ellipse(x, y, 80, 60, 24, 24) else (70, 70, 70, 255))
    png('drawable', 'selected_marker', 24, 24, lambda x, y:
        (255, 214, 0, 255) if ellipse(x, y, 11.5, 11.5, 10, 10) else CLEAR)
    png('drawable', 'unselected_marker', 24, 24, lambda x, y:
        ((255, 255, 255, 230) if not ellipse(x, y, 11.5, 11.5, 8, 8) else (0, 0, 0, 90))
        if ellipse(x, y, 11.5, 11.5, 10, 10) else CLEAR)
    png('drawable', 'trashcan', 32, 32, lambda x, y:
        (230, 60, 50, 255) if (6 <= y <= 8 and 5 <= x <= 26) or (10 <= y <= 28 and 8 <= x <= 23)
        else CLEAR)
    png('mipmap-mdpi', 'ic_launcher_round', 48, 48, lambda x, y:
        ((40, 40, 40, 255) if ellipse(x, y, 23.5, 23.5, 10, 10) else (255, 214, 0, 255))
        if ellipse(x, y, 23.5, 23.5, 23, 23) else CLEAR)

    for name, freq, seconds in [('flash_sound', 1760, 0.15), ('shutter_sound', 1320, 0.1),
                                ('load_film', 440, 0.3), ('wind', 660, 0.12), ('wind_ready', 990, 0.2)]:
        tone(name, freq, seconds)


if __name__ == '__main__':
    main()
