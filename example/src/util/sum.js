/*
 * Adds up the numbers of a list.
 */
function sum(numbers) {
  var total = 0;
  for (var position = 0; position < numbers.length; position++) {
    total = total + numbers[position];
  }
  return total;
}
