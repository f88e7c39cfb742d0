// Calculation script. SubFormActivity fills in the field values, the option numbers and the
// calculation formula, then runs executeRules() for its result.
var calcData = $CALC_DATA$;
var calcNumbers = $CALC_NUMBERS$;

// The field's value: text, a number, true/false, or an array of the selected list values.
// A field without a value gives ''.
function value(key) {
    var v = calcData[key];
    return (v === undefined || v === null) ? '' : v;
}

// The field's value as a number; 0 when it has none or is not a number.
function valueAsNumber(key) {
    var n = parseFloat(value(key));
    return isNaN(n) ? 0 : n;
}

// The sum of the numbers of the selected list options; the value as a number otherwise.
function valueNumber(key) {
    var n = calcNumbers[key];
    return (n === undefined || n === null) ? valueAsNumber(key) : Number(n);
}

function executeRules() {
$CALC_RULES$
};
