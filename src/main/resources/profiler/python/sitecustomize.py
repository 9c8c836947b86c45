"""The profiler's hook, first on PYTHONPATH of a profiled run.

With WTFCODE_PROFILE_SAMPLER=cprofile it profiles the interpreter's whole run with cProfile and, at
exit, writes <pid>.prof and <pid>.json into WTFCODE_PROFILE_DIR. With py-spy it announces this
process's pid on stderr, so that the profiler attaches py-spy to it. Otherwise it does nothing.
"""
import os
import sys


def _start():
    sampler = os.environ.get("WTFCODE_PROFILE_SAMPLER")
    directory = os.environ.get("WTFCODE_PROFILE_DIR")
    if not directory:
        return
    if sampler == "py-spy":
        print("wtfcode profiler: pid %d" % os.getpid(), file=sys.stderr, flush=True)
    elif sampler == "cprofile":
        import atexit
        import cProfile
        import json

        profiler = cProfile.Profile()

        def write():
            profiler.disable()
            base = os.path.join(directory, str(os.getpid()))
            profiler.dump_stats(base + ".prof")
            with open(base + ".json", "w") as meta:
                json.dump({"executable": sys.executable, "bootstrap": os.path.abspath(__file__)}, meta)

        atexit.register(write)
        profiler.enable()


_start()
