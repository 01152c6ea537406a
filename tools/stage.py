#!/usr/bin/env python3
"""While parts of src/main/java don't compile yet: links the package folders that do into one
source root with the right layout (Kotlin finds Java classes by their folders).

Usage: stage.py <staging root> <source root> <package folder>...
"""
import os, shutil, sys

staged, source = sys.argv[1], os.path.abspath(sys.argv[2])
shutil.rmtree(staged, ignore_errors=True)
for folder in sys.argv[3:]:
    link = os.path.join(staged, folder)
    os.makedirs(os.path.dirname(link), exist_ok=True)
    os.symlink(os.path.join(source, folder), link)
