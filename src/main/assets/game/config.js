window.nativeConfig = {};
