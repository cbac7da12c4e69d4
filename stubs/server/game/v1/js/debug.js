// Sample debug script of the stand-in game: it has no loader="laya", so the app does not load it.
console.log("debug script, not loaded by the app");
