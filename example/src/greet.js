// Builds a greeting for each name given.
function greet(names) {
  var greetings = [];
  for (var index = 0; index < names.length; index++) {
    var message = "Hello, " + names[index] + "!";
    greetings.push(message);
  }
  return greetings.join("\n");
}
