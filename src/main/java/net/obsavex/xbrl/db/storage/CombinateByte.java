/*
 * Prints each way of picking one string from each inner array, one combination per line; main's
 * sample prints 2 × 3 × 2 = 12 lines, from acf to beg.
 */
package net.obsavex.xbrl.db.storage;

public class CombinateByte
{
    public static void main(String[] args)
    {
        String[][] arr = new String[][] { { "a","b"}, { "c", "d", "e" }, { "f","g" } };

        printCombinations(arr);
    }

    private static void printCombinations(String[][] arr)
    {
        int[] indices = new int[arr.length];

        while (indices[0] < arr[0].length )
        {
            for (int i = 0; i < arr.length; i++)
                System.out.print(arr[i][indices[i]]);
            System.out.println();

            // Indices advance like an odometer: {0,2,1} becomes {0,2,2}, the last index overflows
            // to give {0,3,0}, then the middle one to give {1,0,0}; output ends when the first
            // index passes its array.
            indices[indices.length - 1]++;
            for (int i = indices.length - 1
                    ; i > 0 && indices[i] == arr[i].length; i--)
            {
                indices[i] = 0;
                indices[i - 1]++;
            }
        }
    }

}
