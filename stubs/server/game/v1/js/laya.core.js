// Sample engine library of the stand-in game.
window.Laya = { version: "sample" };
