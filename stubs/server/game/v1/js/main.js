// Sample game entry of the stand-in game: tells the app the game is up.
function bridge(obj, method, params) { window.javaBriage.call(obj, method, JSON.stringify(params)); }
bridge("eldetia.game.JSBridge", "loading", [100, 100]);
bridge("eldetia.game.JSBridge", "hideSplash", []);
