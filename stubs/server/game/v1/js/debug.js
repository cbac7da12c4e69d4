console.log("debug script, not loaded by the app");
