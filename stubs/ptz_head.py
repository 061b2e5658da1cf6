#!/usr/bin/env python3
"""Stand-in for the PTZ head at the far end of the RS485 line; not a real device.

Makes a pseudo-terminal, links its slave's name at the path given as the argument and keeps
the slave open, then prints every read from the master side in hex, one read a line, until
stopped. It checks nothing and answers nothing.

    python3 stubs/ptz_head.py /tmp/ttyPTZ
"""
import os
import pty
import sys

master, slave = pty.openpty()
path = sys.argv[1]
if os.path.lexists(path):
    os.remove(path)
os.symlink(os.ttyname(slave), path)
try:
    while True:
        print(os.read(master, 1024).hex(' '), flush=True)
except KeyboardInterrupt:
    pass
finally:
    os.remove(path)
