"""Prints cProfile files as the JSON that the profiler's PstatsReader reads.

Usage: python -I read_pstats.py [--skip FILE] PROF...

The output holds `total` and `functions`, each with file, line, name, nc, tt, ct and callers as
[callerIndex, nc, cc, tt, ct], callerIndex an index into functions. The functions of FILE are left
out, and so are the edges from them.
"""
import json
import pstats
import sys


def main(args):
    skip = None
    if args[:1] == ["--skip"]:
        skip, args = args[1], args[2:]
    stats = pstats.Stats(*args)
    keys = [key for key in stats.stats if key[0] != skip]
    index = {key: i for i, key in enumerate(keys)}
    functions = []
    for key in keys:
        cc, nc, tt, ct, callers = stats.stats[key]
        functions.append({
            "file": key[0], "line": key[1], "name": key[2], "nc": nc, "tt": tt, "ct": ct,
            "callers": [[index[caller]] + list(edge) for caller, edge in callers.items() if caller in index],
        })
    json.dump({"total": stats.total_tt, "functions": functions}, sys.stdout)


main(sys.argv[1:])
