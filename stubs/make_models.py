#!/usr/bin/python3
"""Stand-in for the bundled model weights (YAMNet, EfficientAT mn05/mn10, CED-Tiny/Mini) and the
Persian Vosk model, none of which can be had here. Writes src/main/assets/models/: small ONNX
graphs at the names and shapes the app checks, SHA256SUMS.txt, and a Vosk archive whose
am/final.mdl is a placeholder for the stand-in recognizer (stubs/org/vosk).

Each graph scores from the waveform x (float32 in [-1, 1)) through three features:
  e = 10 log10 of the loudest 100 ms (1,600-sample) frame power        (loudness, dBFS)
  c = e - 10 log10 of the mean power of the whole window               (crest: a burst)
  b = 10 log10 of mean((x[t] - x[t-1])^2) / mean power                 (brightness: noise ~ +3,
      a 200 Hz tone ~ -25)
Each group of classes has three linear conditions on (c, b, e); its score is the sigmoid of
the smallest (a soft AND), and every class takes its group's score:
  explosion  (Explosion, Artillery fire): a bright, loud burst
  helicopter (Helicopter):                a steady, dark, loud sound (a rotor's harmonics)
  aircraft   (Aircraft, engines, fixed-wing): a steady, bright, loud sound (jet noise)
  speech     (Speech):                    a dark sound in syllables (a crest above 3 dB), clearly
                                          above silence (voiced speech, after the app's quiet boost)
  every other class:                      sigmoid(0.03 e - 4), never above 0.02
Silence scores near 0 on every class. Speech is the one ordinary sound that can score, so the
ignore list and the switch that drops ordinary sounds have something to act on; being dark, it
stays apart from the bright explosion group, and its crest from the steady helicopter and aircraft.

Run from the repository root with Debian's python3 (apt-get install -y python3-onnx):
  /usr/bin/python3 stubs/make_models.py
"""
import csv, hashlib, os, zipfile
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

OUT = "src/main/assets/models"
GROUPS = {  # group: three (c, b, e, bias) rows, one condition each
    "other": [(0, 0, 0.03, -4)] * 3,
    "explosion": [(1.5, 0, 0, -3.75), (0, 0.5, 0, 6), (0, 0, 0.5, 12.5)],
    "helicopter": [(-2, 0, 0, 3), (0, -0.5, 0, -4), (0, 0, 0.5, 10)],
    "aircraft": [(-2, 0, 0, 3), (0, 0.5, 0, 3), (0, 0, 0.5, 10)],
    "speech": [(2, 0, 0, -6), (0, -0.5, 0, -6), (0, 0, 0.5, 25)],
}
MIDS = {
    "/m/014zdl": "explosion", "/m/0_1c": "explosion", "/m/09ct_": "helicopter",
    "/m/0k5j": "aircraft", "/m/014yck": "aircraft", "/m/04229": "aircraft", "/m/0cmf2": "aircraft",
    "/m/09x0r": "speech",
}


def graph(name, input_shape, class_map):
    with open(os.path.join(OUT, class_map), newline="") as f:
        mids = [row["mid"] for row in csv.DictReader(f)]
    order = list(GROUPS)
    weights = np.array([row for g in order for row in GROUPS[g]], np.float32).T  # [4, G*3]
    index = np.array([order.index(MIDS.get(mid, "other")) for mid in mids], np.int64)
    init = [
        numpy_helper.from_array(weights, "weights"),
        numpy_helper.from_array(index, "class_group"),
        numpy_helper.from_array(np.array([1, -1], np.int64), "row"),
        numpy_helper.from_array(np.array([1, 1, -1], np.int64), "channel"),
        numpy_helper.from_array(np.array([1, len(order), 3], np.int64), "conditions"),
        numpy_helper.from_array(np.array([0], np.int64), "zero"),
        numpy_helper.from_array(np.array([1], np.int64), "one"),
        numpy_helper.from_array(np.array([-1], np.int64), "last"),
        numpy_helper.from_array(np.array([2**62], np.int64), "end"),
        numpy_helper.from_array(np.array([1e-10], np.float32), "eps"),
        numpy_helper.from_array(np.array([10 / np.log(10)], np.float32), "db"),
        numpy_helper.from_array(np.array([[1]], np.float32), "bias"),
        numpy_helper.from_array(np.array(0, np.float32), "c_min"),
        numpy_helper.from_array(np.array(20, np.float32), "c_max"),
        numpy_helper.from_array(np.array(-30, np.float32), "b_min"),
        numpy_helper.from_array(np.array(6, np.float32), "b_max"),
    ]
    n = helper.make_node
    nodes = [
        n("Reshape", ["waveform", "row"], ["x"]),
        n("Mul", ["x", "x"], ["power"]),
        n("ReduceMean", ["power"], ["mean_power"], axes=[1]),
        n("Reshape", ["power", "channel"], ["power_3d"]),
        n("AveragePool", ["power_3d"], ["frames"], kernel_shape=[1600], strides=[1600]),
        n("ReduceMax", ["frames"], ["peak_power"], axes=[2], keepdims=0),
        n("Slice", ["x", "one", "end", "one"], ["later"]),
        n("Slice", ["x", "zero", "last", "one"], ["earlier"]),
        n("Sub", ["later", "earlier"], ["delta"]),
        n("Mul", ["delta", "delta"], ["delta_power"]),
        n("ReduceMean", ["delta_power"], ["mean_delta"], axes=[1]),
    ]
    for source in ("mean_power", "peak_power", "mean_delta"):
        nodes += [n("Add", [source, "eps"], [source + "_eps"]), n("Log", [source + "_eps"], [source + "_ln"]),
                  n("Mul", [source + "_ln", "db"], [source + "_db"])]
    nodes += [
        n("Sub", ["peak_power_db", "mean_power_db"], ["crest_raw"]),
        n("Clip", ["crest_raw", "c_min", "c_max"], ["crest"]),
        n("Sub", ["mean_delta_db", "mean_power_db"], ["bright_raw"]),
        n("Clip", ["bright_raw", "b_min", "b_max"], ["bright"]),
        n("Concat", ["crest", "bright", "peak_power_db", "bias"], ["features"], axis=1),
        n("MatMul", ["features", "weights"], ["terms"]),
        n("Reshape", ["terms", "conditions"], ["terms_3d"]),
        n("ReduceMin", ["terms_3d"], ["logits"], axes=[2], keepdims=0),
        n("Sigmoid", ["logits"], ["group_scores"]),
        n("Gather", ["group_scores", "class_group"], ["scores"], axis=1),
    ]
    g = helper.make_graph(nodes, name,
                          [helper.make_tensor_value_info("waveform", TensorProto.FLOAT, input_shape)],
                          [helper.make_tensor_value_info("scores", TensorProto.FLOAT, [1, len(mids)])], init)
    return helper.make_model(g, opset_imports=[helper.make_opsetid("", 13)], ir_version=8,
                             producer_name="avaban-stand-in")


MODELS = [
    ("yamnet.tflite", [15600], "yamnet_class_map.csv"),
    ("mn05_as.onnx", [1, 160000], "efficientat_class_map.csv"),
    ("mn10_as.onnx", [1, 160000], "efficientat_class_map.csv"),
    ("ced-tiny.onnx", [1, "samples"], "ced-tiny_class_map.csv"),
    ("ced-mini.onnx", [1, "samples"], "ced-mini_class_map.csv"),
]
sums = []
for asset, shape, class_map in MODELS:
    path = os.path.join(OUT, asset)
    save(graph(asset.rsplit(".", 1)[0], shape, class_map), path)
    with open(path, "rb") as f:
        sums.append(f"{hashlib.sha256(f.read()).hexdigest()}  {asset}\n")
with open(os.path.join(OUT, "SHA256SUMS.txt"), "w") as f:
    f.writelines(sums)
with zipfile.ZipFile(os.path.join(OUT, "vosk-model-small-fa-0.42.zip"), "w", zipfile.ZIP_DEFLATED) as z:
    entry = zipfile.ZipInfo("vosk-model-small-fa-0.42/am/final.mdl", (2024, 1, 1, 0, 0, 0))
    z.writestr(entry, "Placeholder for the stand-in recognizer (stubs/org/vosk): no acoustic model.\n")
