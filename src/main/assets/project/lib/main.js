console.log("Hello from the bundled project");
console.log("1 + 2 = " + (1 + 2));
console.log("running on " + version());
