// A small assembly that the tests compile with mcs and load into the engine.
using System;

namespace MelritiaSample
{
    public delegate int Compute(int value);

    public class Sample
    {
        public static int Counter;
        public string Name;

        public event EventHandler Ticked;
        public event Compute Asked;

        public void Tick()
        {
            Ticked(this, EventArgs.Empty);
        }

        public int Ask(int value)
        {
            return Asked(value);
        }

        public double[] Halves(int count)
        {
            var halves = new double[count];
            for (int i = 0; i < count; i++)
                halves[i] = i / 2.0;
            return halves;
        }

        public object[] Mixed()
        {
            return new object[] {1, "two", this, null};
        }

        public int[][] Grid()
        {
            return new[] {new[] {1, 2}, new[] {3}};
        }

        public decimal[] Prices()
        {
            return new[] {1.5m, 2m};
        }

        public uint[] Sizes()
        {
            return new[] {4000000000u};
        }

        public ulong[] Totals()
        {
            return new[] {18000000000000000000ul};
        }

        public ushort[] Ports()
        {
            return new ushort[] {65535};
        }

        public Sample[] Pair()
        {
            return new[] {this, new Sample {Name = "second"}};
        }

        public static void Fail()
        {
            try
            {
                int.Parse("x");
            }
            catch (FormatException e)
            {
                throw new InvalidOperationException("outer", e);
            }
        }
    }
}
